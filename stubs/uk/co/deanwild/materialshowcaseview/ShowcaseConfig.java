// Stand-in for MaterialShowcaseView's uk.co.deanwild.materialshowcaseview.ShowcaseConfig (the
// library is not on Maven Central): the look every coachmark of a sequence takes. The stand-in
// draws nothing, so only the content text colour, which the app reads back, is kept.
package uk.co.deanwild.materialshowcaseview;

import android.graphics.Typeface;

public class ShowcaseConfig {
    private int contentTextColor;

    public void setDelay(long delay) {
    }

    public void setMaskColor(int maskColor) {
    }

    public int getContentTextColor() {
        return contentTextColor;
    }

    public void setContentTextColor(int contentTextColor) {
        this.contentTextColor = contentTextColor;
    }

    public void setDismissTextColor(int dismissTextColor) {
    }

    public void setDismissTextStyle(Typeface dismissTextStyle) {
    }

    public void setRenderOverNavigationBar(boolean renderOverNav) {
    }
}
