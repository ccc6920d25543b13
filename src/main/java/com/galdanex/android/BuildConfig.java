package com.galdanex.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "dev.local.adfilter.android";
  public static final String BUILD_TYPE = "release";
  public static final String USAGE_ENVIRONMENT = "";
  public static final boolean PLAY_BILLING_ENABLED = false;
  public static final String PLAY_BILLING_PUBLIC_KEY = "";
  public static final String SUBSCRIPTION_PRODUCT_ID = "";
  public static final String SUBSCRIPTION_BASE_PLAN_ID = "";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "1.0.0";
}
