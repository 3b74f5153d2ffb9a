/*
 * Shows a dialog telling the user that their login has expired and, on confirm, logs them out.
 * runOut builds the dialog from a layout and wires the cancel label to a plain dismiss. The
 * confirm label clears the login flags and the session in the given preferences, then passes the
 * saved "admin" value to LogineduserDao.delete. It then starts MainActivity with
 * FLAG_ACTIVITY_CLEAR_TOP and finishes the calling activity.
 */
package it.cloud.dami.custom;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cloud.it.damiapatch.MainActivity;
import com.cloud.it.damiapatch.R;
import com.ypy.eventbus.EventBus;

import it.cloud.dami.sqlite.LogineduserDao;

public class AdminFailure {

    private static AdminFailure failure;

    private AdminFailure() {

    }

    public static final AdminFailure getInstance() {
        if (failure == null) {
            failure = new AdminFailure();
        }
        return failure;
    }

    public void runOut(final Activity context,final SharedPreferences sp) {

        View view =
                LayoutInflater.from(context).inflate(R.layout.no_login_tip_layout, null);
        TextView goLook = (TextView)view.findViewById(R.id.tv_no_login_tip_golook);
        TextView goLogin = (TextView)view.findViewById(R.id.tv_no_login_tip_gologin);
        TextView title = (TextView)view.findViewById(R.id.tv_no_login_tip_title);

        goLook.setText("取消");
        goLogin.setText("确定");
        title.setText("您的账号登陆失效，请重新登陆");
        // Tapping outside the dialog or pressing back closes it the same way as cancel, leaving
        // the login state untouched.
        final Dialog dialog = new Dialog(context, R.style.SampleThemeLight);
        dialog.setContentView(view);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        goLook.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dialog.dismiss();
            }
        });
        goLogin.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                //清除登陆状态
                SharedPreferences.Editor et = sp.edit();
                et.putBoolean("isLogin", false);
                et.putBoolean("thirdLogin", false);
                // commit writes synchronously, so the cleared flags are stored before MainActivity
                // starts and reads them.
                et.putString("session", null);
                et.commit();
                //清空该用户平台账户密码
                String admin = sp.getString("admin", null);
                LogineduserDao logineduserDao = new LogineduserDao(context);
                logineduserDao.delete(admin);
                Intent intent = new Intent();
                intent.setClass(context, MainActivity.class);
                // With CLEAR_TOP, if MainActivity is already in the task, the activities above it
                // are finished and it comes to the front.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(intent);

                if (EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().unregister(this);
                }
                dialog.dismiss();
                // Finishing the caller after starting MainActivity takes the expired page off the
                // back stack.
                context.finish();
            }
        });
        dialog.show();
    }

}
