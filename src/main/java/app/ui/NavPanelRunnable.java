/*
 * Runnable that acts on a NavPanelFragment and chooses its action by mode. Mode 0 hides the notice
 * card and clears its text. Any other mode hides the route list panel, then starts the ripple
 * animation when the route adapter has items and stops it otherwise. Both branches first check
 * that the fragment's activity is still present, since the runnable may run after it is gone.
 */
package app.ui;

import android.view.View;

import app.chatbot.MapUtils;

import com.albetia.smarttruckroute4.NavPanelFragment;

public final class NavPanelRunnable implements Runnable {
  public final int mode;
  public final NavPanelFragment fragment;

  public NavPanelRunnable(final NavPanelFragment fragment, final int mode) {
    this.mode = mode;
    this.fragment = fragment;
  }

  @Override
  public void run() {
    switch (this.mode) {
      case 0:
        if ((!MapUtils.isActivityGone(this.fragment.getActivity())) &&
            (this.fragment.noticeCard != null)) {
          this.fragment.noticeCard.setVisibility(View.GONE);
          this.fragment.noticeText.setText(null);
        }
        break;
      default:
        if ((!MapUtils.isActivityGone(this.fragment.getActivity()))) {
          // With no route list the ripple is stopped and the panel is left alone.
          if (this.fragment.routeList != null) {
            NavPanelFragment.hidePanel(
                this.fragment.routeList, this.fragment.collapseButton,
                this.fragment.listContainer, View.INVISIBLE, 500L
            );
            if (this.fragment.routeAdapter.getItemCount() > 0) {
              this.fragment.rippleBackground.startRippleAnimation();
            } else {
              this.fragment.rippleBackground.stopRippleAnimation();
            }
          } else {
            this.fragment.rippleBackground.stopRippleAnimation();
          }
        }
        break;
    }
  }
}
