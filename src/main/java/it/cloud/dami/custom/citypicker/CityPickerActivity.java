/*
 * Lists cities to pick as the user's location and sends the choice to the server. onCreate fills
 * two parallel lists, row texts and section flags: first the located city, then the resource
 * array's cities, sorted and grouped under the letter PinyinUtils gives. A tap on a city row calls
 * pick, which posts the name with the stored session token and the user's uid, and closes the
 * screen when the server answers ErrCode 0.
 */
package it.cloud.dami.custom.citypicker;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cloud.it.damiapatch.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.xutils.common.Callback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import it.cloud.dami.custom.AdminFailure;
import it.cloud.dami.custom.citypicker.model.LocateState;
import it.cloud.dami.custom.citypicker.utils.PinyinUtils;
import it.cloud.dami.http.DMHttpManager;
import it.cloud.dami.sqlite.LogineduserDao;

/**
 * 选择城市：定位城市、热门城市、按拼音首字母分组的城市；选中后修改资料里的所在地
 */
public class CityPickerActivity extends Activity {
    ListView city_list;
    SharedPreferences sp;
    // Each row: its section ("定位", "热门" or a letter) or, for a city, its name; sections are not picked.
    List<String> rows = new ArrayList<String>();
    /**
     * Parallel to rows, index for index; add is the only writer, which keeps both lists the same
     * length.
     */
    List<Boolean> isSection = new ArrayList<Boolean>();
    int locateState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_picker);
        ((TextView) findViewById(R.id.tv_title_name)).setText("选择城市");
        findViewById(R.id.tv_information_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        sp = getSharedPreferences("config", MODE_PRIVATE);
        // The located city is the one LocationService wrote; 地球 means location was off.
        String located = sp.getString("location", null);
        locateState = located == null || "地球".equals(located) ? LocateState.FAILED : LocateState.SUCCESS;
        add(PinyinUtils.getFirstLetter("0"), true);
        // When location failed, the "定位失败" row is flagged as a section, so the adapter disables it
        // and it cannot be picked.
        add(locateState == LocateState.SUCCESS ? located : "定位失败", locateState != LocateState.SUCCESS);
        // "1…" entries are the hot cities, the others start with their pinyin: "pinyin,城市".
        List<String> cities = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.cities)));
        // Sorting puts entries that begin with "1" before those beginning with letters, so the hot
        // cities come first and entries with the same start sit together, which the section loop
        // relies on.
        java.util.Collections.sort(cities);
        String section = null;
        for (String city : cities) {
            String letter = PinyinUtils.getFirstLetter(city);
            // A header is added only when the letter differs from the previous entry's, so
            // consecutive entries with the same letter share one header.
            if (!letter.equals(section)) {
                section = letter;
                add(letter, true);
            }
            // Only the text after the first comma is shown, e.g. "beijing,北京" becomes "北京"; an
            // entry with no comma is shown whole, because indexOf returns -1.
            add(city.substring(city.indexOf(',') + 1), false);
        }
        city_list = (ListView) findViewById(R.id.city_list);
        city_list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows) {
            @Override
            public boolean isEnabled(int position) {
                return !isSection.get(position);
            }
        });
        city_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pick(rows.get(position));
            }
        });
    }

    void add(String row, boolean section) {
        rows.add(row);
        isSection.add(section);
    }

    void pick(String city) {
        // The uid comes from the user row that MainActivity stored, looked up by the account kept
        // under "admin".
        int uid = new LogineduserDao(this).find(sp.getString("admin", null)).getUid();
        DMHttpManager.getManager().updateLocation(sp.getString("session", null), uid, city, new Callback.CommonCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    String ErrCode = new JSONObject(result).getString("ErrCode");
                    // ErrCode 24 goes to AdminFailure with these preferences; any other code, a
                    // JSON error or a network error leaves the screen open and shows nothing.
                    if ("0".equals(ErrCode)) {
                        finish();
                    } else if ("24".equals(ErrCode)) {
                        AdminFailure.getInstance().runOut(CityPickerActivity.this, sp);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
            }

            @Override
            public void onCancelled(CancelledException cex) {
            }

            @Override
            public void onFinished() {
            }
        });
    }
}
