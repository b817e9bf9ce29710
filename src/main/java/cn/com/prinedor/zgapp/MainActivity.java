package cn.com.prinedor.zgapp;

import android.os.Bundle;

import cn.com.prinedor.update.UpdateDownloadHelper;
import cn.com.prinedor.update.VersionConfig;
import cn.com.prinedor.util.DeviceUtil;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File index = new File(getFilesDir(), VersionConfig.INDEX_HTML_KEY);
        if (!index.exists()) {
            try {
                // The shipped web files are copied once; updates are written over the copies.
                for (String name : getAssets().list("www")) {
                    DeviceUtil.extractFromAssets(this, "www/" + name, new File(index.getParentFile(), name));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        loadUrl("file://" + index.getAbsolutePath());
        UpdateDownloadHelper.getInstance().checkAndUpdate(this);
    }

    @Override
    public void onDestroy() {
        UpdateDownloadHelper.getInstance().clean();
        super.onDestroy();
    }
}
