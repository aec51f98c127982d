package com.midara.ads;

public final class R {
  public static final class drawable {
    private drawable() {
    }

    public static final int logo = 2131099772;

    public static final int video_counter_bg = 2131099793;
  }

  public static final class layout {
    private layout() {
    }

    public static final int midara_banner_activity = 2131296289;

    public static final int midara_video_activity = 2131296290;

    public static final int close_button = 2131296286;

    public static final int video_counter = 2131296311;
  }

  public static final class style {
    private style() {
    }

    public static final int PopupBanner = 2131427502;

    public static final int PopupBannerFullscreen = 2131427503;
  }

  public static final class id {
    private id() {
    }

    public static final int banner_activity_layout = 2131165215;

    public static final int close_button = 2131165237;

    public static final int midara_banner_img = 2131165260;

    public static final int midara_video_view = 2131165261;

    public static final int interstitial = 2131165269;

    public static final int loading_indicator = 2131165279;

    public static final int logo_img = 2131165284;

    public static final int video_counter = 2131165370;

    public static final int video_counter_text = 2131165371;
  }
}
