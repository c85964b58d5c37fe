/*
 * Subclasses FileProvider so the app can share the downloaded APK.
 */
package cn.com.meldanix.update;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
