/*
 * Declares the app's custom push-message permission name as a constant.
 */
package cn.com.prinedor.zgapp;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="cn.com.prinedor.zgapp.permission.JPUSH_MESSAGE";
  }
}
