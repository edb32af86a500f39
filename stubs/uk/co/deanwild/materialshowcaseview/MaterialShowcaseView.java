// Stand-in for MaterialShowcaseView's uk.co.deanwild.materialshowcaseview.MaterialShowcaseView (the
// library is not on Maven Central): one coachmark of a sequence. Nothing is drawn.
package uk.co.deanwild.materialshowcaseview;

public class MaterialShowcaseView {
    MaterialShowcaseView() {
    }
}
