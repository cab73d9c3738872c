/*
 * Drop-down of IntegerChoice entries 1 to 31 plus a 32nd entry, value 32, labelled with the
 * localized "LAST" text. getSelectedValue reads the current item back as an int, and
 * setSelectedValue selects the entry holding a given value.
 */
package com.ixdaria.backup;

import javax.swing.DefaultComboBoxModel;

/*
 *  Utility to ease the implementation of a drop down list that facilitates selecting an integral value ranging from 1 to 31, plus a last entry
 */
public class ValueComboBox extends GradientComboBox
{
    /**
     * Array positions equal values minus one, so the entry for value v sits at index v-1.
     */
    IntegerChoice[] levels = new IntegerChoice[] {new IntegerChoice(1), new IntegerChoice(2), new IntegerChoice(3), new IntegerChoice(4),new IntegerChoice(5),
                                                  new IntegerChoice(6), new IntegerChoice(7), new IntegerChoice(8), new IntegerChoice(9),new IntegerChoice(10),
                                                  new IntegerChoice(11), new IntegerChoice(12), new IntegerChoice(13), new IntegerChoice(14),new IntegerChoice(15),   
                                                  new IntegerChoice(16), new IntegerChoice(17), new IntegerChoice(18), new IntegerChoice(19),new IntegerChoice(20),     
                                                  new IntegerChoice(21), new IntegerChoice(22), new IntegerChoice(23), new IntegerChoice(24),new IntegerChoice(25),
                                                  new IntegerChoice(26), new IntegerChoice(27), new IntegerChoice(28), new IntegerChoice(29),new IntegerChoice(30),
                                                  new IntegerChoice(31), new IntegerChoice(32, UIResources.UI.getString("LAST"))}; 
    
    DefaultComboBoxModel model;
    
    public ValueComboBox() 
    {
        try 
        {
            initModel();
        }
        catch(Exception ex) 
        {
            // A failure while building the model is only printed; model then stays null and
            // setSelectedValue returns without changing anything.
            ex.printStackTrace();
        }
    }
    
    private final void initModel()
    {
        model = new DefaultComboBoxModel(levels);
        setModel(model);
    }
    
    public final int getSelectedValue()
    {
        Object o = model.getSelectedItem();
        
        if (o instanceof IntegerChoice)
        {
            return ((IntegerChoice) o).getValue();
        }
        
        // 0 means nothing is selected or the selected item is not an IntegerChoice.
        return 0;
    }
    
    public final void setSelectedValue(int value)
    {
        if (model == null)
        {
            return;
        }
        
        int count = model.getSize();
                
        if (count <= 0)
        {
            return;
        }
        
        // Copies the model into an IntegerChoice array so IntegerChoice.indexOfValue can search
        // it; any other item becomes a value-1 placeholder, keeping array positions equal to model
        // indexes.
        IntegerChoice[] ic = new IntegerChoice[count];
        
        Object o;
        
        for(int i=0; i < count; i++)
        {
            o = model.getElementAt(i);
            
            if (o instanceof IntegerChoice)
            {
                ic[i] = (IntegerChoice) o;
            }
            else
            {
                ic[i] = new IntegerChoice(1);
            }
        }
        
        int index = IntegerChoice.indexOfValue(ic, value);
        
        // When indexOfValue reports -1, index 0, the entry for value 1, is selected instead of
        // leaving the selection as it was.
        if (index == -1)
        {
            index = 0;
        }
        
        setSelectedIndex(index);
    }
}
