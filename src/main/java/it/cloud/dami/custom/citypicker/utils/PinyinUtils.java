/*
 * Maps a pinyin string to the index header it is grouped under, judged only by its first
 * character.
 */
package it.cloud.dami.custom.citypicker.utils;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * 拼音工具类
 */
public class PinyinUtils {

    /**
     * 获取首字母：字母返回大写首字母，"1"开头返回"热门"，其他情况返回"定位"
     * 如："Abc" --> "A"; "1" --> "热门"; "0" --> "定位"
     */
    public static String getFirstLetter(String pinyin) {

        if (TextUtils.isEmpty(pinyin)) return "定位";

        // Only the first character is tested. For example, "beijing" gives "B", "1x" gives "热门",
        // and "#a" falls through to the default "定位".
        String firstWordPinyin = pinyin.substring(0, 1);

        String letter = "定位";
        Pattern pattern = Pattern.compile("^[A-Za-z]+$");
        if (pattern.matcher(firstWordPinyin).matches()) {
            letter = firstWordPinyin.toUpperCase();
        } else if ("0".equals(firstWordPinyin)) {
            letter = "定位";
        } else if ("1".equals(firstWordPinyin)) {
            letter = "热门";
        }

        return letter;
    }
}
