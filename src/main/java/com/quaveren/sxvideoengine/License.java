/*
 * Exposes license details held by the native library through one instance that is created when the
 * class loads. The static block loads the library during class initialization, before init passes
 * the license file path to native code. Both init and instance return the same object, and each
 * getter returns the matching native query.
 */
package com.quaveren.sxvideoengine;

/**
 * Authorization class
 */
public class License {
  /**
   * Created at class load, so instance returns this object even if init was never called.
   */
  private static License mLicense = new License();

  private License() {
  }

  public static License init(String filepath) {
    _initLicense(filepath);
    return mLicense;
  }

  static native void _initLicense(String filepath);

  /**
   * Get an instance of Authorize
   */
  public static License instance() {
    return mLicense;
  }

  /**
   * Check whether the license is valid
   *
   * @return true is normal, otherwise false is returned
   */

  public boolean isValid() {
    return _isLicenseValid();
  }

  public String getProduct() {
    return _getProduct();
  }

  public String getBundle() {
    return _getBundle();
  }

  public int getPlatform() {
    return _getPlatform();
  }

  public String getPlatformString() {
    return _getPlatformString();
  }

  public String getVersion() {
    return _getVersion();
  }

  public int getType() {
    return _getType();
  }

  public String getTypeString() {
    return _getTypeString();
  }

  public String getExpire() {
    return _getExpire();
  }

  public boolean checkFeature(int i) {
    return _checkFeature(i);
  }

  public String getProfile() {
    return _getProfile();
  }

  native boolean _isLicenseValid();

  native String _getProduct();

  native String _getBundle();

  native int _getPlatform();

  native String _getPlatformString();

  native String _getVersion();

  native int _getType();

  native String _getTypeString();

  native String _getExpire();

  native boolean _checkFeature(int i);

  native String _getProfile();

  native String _getToken(String key);

  native String _getUserBundle();

  static {
    // Runs during class initialization, so the library is loaded before the first native call made
    // through any static or instance method.
    System.loadLibrary("SXVideoEngine");
  }
}
