/*
 * An icon label button that opens the main frame's source dialog on each mouse click; it holds
 * only the frame it calls.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

/**
 * 클릭하면 MainFrame의 소스 선택 다이얼로그를 여는 아이콘 버튼.
 */
class IconMouseAdapter extends IconLabelButton {
    private final MainFrame parentMainFrame;

    IconMouseAdapter(MainFrame inParentMainFrame, Icon icon, String iconLabelText) {
        super(icon, iconLabelText);

        parentMainFrame = inParentMainFrame;
    }

    public final void onMouseClick(MouseEvent e) {
        parentMainFrame.showSourceDialog();
    }
}
