// Stand-in for the doodle editor library's DoodleParams (cn.hzw.doodle, served by no registry
// here): the fields that MainActivity sets. It travels in the editor's Intent.
package cn.hzw.doodle;

import java.io.Serializable;

public class DoodleParams implements Serializable {
    public boolean mIsFullScreen;
    public String mImagePath;
    public float mPaintUnitSize;
    public int mPaintColor;
    /** Accepted for the caller; this stand-in has no scalable items. */
    public boolean mSupportScaleItem;
}
