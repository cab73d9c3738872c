package com.ixdaria.obc.core.bset.file;

/**
 * One volume of a shadow copy: its name, the path of its snapshot, the snapshot's ID and the
 * name of the volume the snapshot was taken of.
 */
public class ShadowCopy$ShadowVolume {
    private String volumeName;
    private String shadowName;
    private String snapShotID;
    private String originalVolumeName;

    public ShadowCopy$ShadowVolume(String volumeName) {
        this.volumeName = volumeName;
    }

    public final String getVolumeName() {
        return volumeName;
    }

    public final String getShadowName() {
        return shadowName;
    }

    public final void setShadowPath(String shadowName) {
        this.shadowName = shadowName;
    }

    public final String getSnapShotID() {
        return snapShotID;
    }

    public final void setSnapShotID(String snapShotID) {
        this.snapShotID = snapShotID;
    }

    public final String getOriginalVolumeName() {
        return originalVolumeName;
    }

    public final void setOriginalVolumeName(String originalVolumeName) {
        this.originalVolumeName = originalVolumeName;
    }
}
