package com.selvario.filereplacer;

import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.IBinder;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import java.util.List;

/**
 * 预设浮标：悬浮在其他应用之上的按钮，点一下运行该预设（运行中显示 activeColor），长按移除。
 */
public class FloatService extends Service {

    static final String EXTRA_INDEX = "presetIndex";

    private int shown = 0;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        List<PresetManager.Preset> list = new PresetManager(this).loadAll();
        int index = intent == null ? -1 : intent.getIntExtra(EXTRA_INDEX, -1);
        if (index < 0 || index >= list.size()) {
            if (shown == 0) stopSelf();
            return START_NOT_STICKY;
        }
        PresetManager.Preset p = list.get(index);
        WindowManager wm = getSystemService(WindowManager.class);
        Button b = new Button(this);
        b.setText(p.floatText);
        b.setTextColor(Color.WHITE);
        b.setBackgroundColor(Color.parseColor(p.floatColor));
        b.setOnClickListener(v -> {
            b.setEnabled(false);
            b.setBackgroundColor(Color.parseColor(p.activeColor));
            boolean backup = getSharedPreferences(MainActivity.PREFS, MODE_PRIVATE).getBoolean(MainActivity.KEY_BACKUP, true);
            new Thread(() -> {
                ReplaceResult r = Engines.replace(getApplicationContext(), p.mode, p.sourceUris,
                        p.targetTreeUri, p.targetPath, backup);
                String log = r.log.toString().trim();
                b.post(() -> {
                    b.setBackgroundColor(Color.parseColor(p.floatColor));
                    b.setEnabled(true);
                    Toast.makeText(this, p.name + "：" + log.substring(log.lastIndexOf('\n') + 1), Toast.LENGTH_LONG).show();
                });
            }).start();
        });
        b.setOnLongClickListener(v -> {
            wm.removeView(b);
            if (--shown == 0) stopSelf();
            return true;
        });
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.TOP | Gravity.END;
        lp.y = 200 + 160 * shown;
        wm.addView(b, lp);
        shown++;
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
