// Stand-in for MaterialShowcaseView's uk.co.deanwild.materialshowcaseview.ShowcaseConfig (the
// library is not on Maven Central): the look every coachmark of a sequence takes. The stand-in
// draws nothing, so the values are only kept.
package uk.co.deanwild.materialshowcaseview;

import android.graphics.Typeface;

public class ShowcaseConfig {
    private long delay;
    private int maskColor;
    private int contentTextColor;
    private int dismissTextColor;
    private Typeface dismissTextStyle;
    private Boolean renderOverNav;

    public void setDelay(long delay) {
        this.delay = delay;
    }

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
    }

    public int getContentTextColor() {
        return contentTextColor;
    }

    public void setContentTextColor(int contentTextColor) {
        this.contentTextColor = contentTextColor;
    }

    public void setDismissTextColor(int dismissTextColor) {
        this.dismissTextColor = dismissTextColor;
    }

    public void setDismissTextStyle(Typeface dismissTextStyle) {
        this.dismissTextStyle = dismissTextStyle;
    }

    public void setRenderOverNavigationBar(boolean renderOverNav) {
        this.renderOverNav = renderOverNav;
    }
}
