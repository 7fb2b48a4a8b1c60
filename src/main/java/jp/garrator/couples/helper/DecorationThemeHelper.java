/*
 * Builds a horizontal row with one TextView per character of a string, styled from a
 * DecorationTheme. getTextAreaLayout splits the text into code points and uses a half-width flag
 * for each one to pick either the En setter or the Ja setter for the requested TextArea. Each
 * setter applies the theme's optional font through FontUtils, a size in dip and a colour parsed
 * from the theme string. Half-width and other characters in the same area share size and colour
 * but may use different fonts. Titles are enlarged by a fixed factor. Half-width date characters
 * in one particular font also get a right margin.
 */
package jp.garrator.couples.helper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.BitSet;

import jp.garrator.couples.model.DecorationTheme;
import jp.garrator.couples.util.FontUtils;

/**
 * 装飾テーマ助手
 */
public class DecorationThemeHelper {

    // テキストの種類
    public enum TextArea {
        /**
         * Chooses which group of theme settings (name, date or title) the characters are styled
         * with.
         */
        NAME,
        DATE,
        TITLE
    }

    // タイトル文字サイズの倍率
    private static final float scale = 1.4F;

    /**
     * 文字毎にLinearLayoutにTextViewを追加していく
     *
     * @param context           コンテキスト
     * @param decorationTheme   テーマ
     * @param textArea          タイトル/名前/日付の判別
     * @param text              元テキスト
     * @return                  文字毎にスタイルを設定したLinearLayout
     */
    public static LinearLayout getTextAreaLayout(Context context, DecorationTheme decorationTheme,
                                                 TextArea textArea, String text){

        // 英数とそれ以外の判別配列
        int[] intArray = StringHelper.toCodePointArray(text);
        // Bit i is read for code point i and decides between the En style and the Ja style for
        // that character.
        BitSet halfWidthCharacter = StringHelper.isHalfWidthCharacter(text);

        // LinearLayoutを作成
        LinearLayout layout = new LinearLayout(context);

        // Creates one TextView per code point; an empty string yields a layout with no children.
        for(int i = 0; i < intArray.length; i++) {

            // TextViewを作成
            TextView textView = new TextView(context);
            // String(int[], offset, count) builds the text from one code point, so a character
            // stored as a surrogate pair stays whole in a single view.
            textView.setText(new String(intArray, i, 1));

            if (halfWidthCharacter.get(i) == true) {

                // 半角
                switch (textArea) {
                    case NAME:
                        setNameTextStyleEn(context, decorationTheme, textView);
                        break;
                    case DATE:
                        setDateTextStyleEn(context, decorationTheme, textView);
                        break;
                    case TITLE:
                        setTitleTextStyleEn(context, decorationTheme, textView);
                        break;
                }
            } else {

                // 半角以外
                switch (textArea) {
                    case NAME:
                        setNameTextStyleJa(context, decorationTheme, textView);
                        break;
                    case DATE:
                        setDateTextStyleJa(context, decorationTheme, textView);
                        break;
                    case TITLE:
                        setTitleTextStyleJa(context, decorationTheme, textView);
                        break;
                }
            }

            // LinearLayoutに追加
            layout.addView(textView);
        }

        // A new LinearLayout is horizontal by default, so the characters sit side by side; the
        // caller must attach the layout to a view hierarchy.
        return layout;
    }

    /**
     * 日本語用Layout変更
     *
     * @param context           コンテキスト
     * @param decorationTheme   テーマ
     * @param textView          TextView
     */
    private static void setNameTextStyleJa(Context context, DecorationTheme decorationTheme,
                                            TextView textView){

        // The font is optional. If the theme has none, or FontUtils returns null, the TextView
        // keeps its default typeface, but size and colour are still applied.
        if(decorationTheme.getNameFontJa() != null){
            Typeface typeface = FontUtils.getTypeface(context, decorationTheme.getNameFontJa().getName());
            if(typeface != null){
                textView.setTypeface(typeface);
            }
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, decorationTheme.getNameTextSize());
        // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
        // IllegalArgumentException for a string it cannot parse.
        textView.setTextColor(Color.parseColor(decorationTheme.getNameTextColor()));
    }

    private static void setDateTextStyleJa(Context context, DecorationTheme decorationTheme,
                                            TextView textView){

        if(decorationTheme.getDateFontJa() != null){
            Typeface typeface = FontUtils.getTypeface(context, decorationTheme.getDateFontJa().getName());
            if(typeface != null){
                textView.setTypeface(typeface);
            }
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, decorationTheme.getDateTextSize());
        textView.setTextColor(Color.parseColor(decorationTheme.getDateTextColor()));
    }
    private static void setTitleTextStyleJa(Context context, DecorationTheme decorationTheme,
                                             TextView textView){

        if(decorationTheme.getTitleFontJa() != null){
            Typeface typeface = FontUtils.getTypeface(context, decorationTheme.getTitleFontJa().getName());
            if(typeface != null){
                textView.setTypeface(typeface);
            }
        }
        // Titles are scaled by scale (1.4); for example, a theme title size of 20 becomes 28dip.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, decorationTheme.getTitleTextSize() * scale);
        textView.setTextColor(Color.parseColor(decorationTheme.getTitleTextColor()));
    }

    /**
     * 半角用Layout変更
     *
     * @param context           コンテキスト
     * @param decorationTheme   テーマ
     * @param textView          TextView
     */
    private static void setNameTextStyleEn(Context context, DecorationTheme decorationTheme,
                                             TextView textView){

        // Uses the half-width name font but the same size and colour as setNameTextStyleJa, so
        // mixed text differs only in typeface.
        if(decorationTheme.getNameFontEn() != null){
            Typeface typeface = FontUtils.getTypeface(context, decorationTheme.getNameFontEn().getName());
            if(typeface != null){
                textView.setTypeface(typeface);
            }
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, decorationTheme.getNameTextSize());
        textView.setTextColor(Color.parseColor(decorationTheme.getNameTextColor()));
    }
    private static void setDateTextStyleEn(Context context, DecorationTheme decorationTheme,
                                            TextView textView){

        if(decorationTheme.getDateFontEn() != null){
            Typeface typeface = FontUtils.getTypeface(context, decorationTheme.getDateFontEn().getName());
            if(typeface != null){
                textView.setTypeface(typeface);
            }
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, decorationTheme.getDateTextSize());
        textView.setTextColor(Color.parseColor(decorationTheme.getDateTextColor()));

        //アマティックの場合はマージン
        if(decorationTheme.getDateFontEn() != null
                && decorationTheme.getDateFontEn().getName().equals("AmaticSC-Bold")){
            // These params replace the view's layout params; addView keeps them, which gives this
            // character the extra gap.
            textView.setLayoutParams(getLayoutMargins());
        }
    }
    private static void setTitleTextStyleEn(Context context, DecorationTheme decorationTheme,
                                            TextView textView){

        if(decorationTheme.getTitleFontEn() != null){
            Typeface typeface = FontUtils.getTypeface(context, decorationTheme.getTitleFontEn().getName());
            if(typeface != null){
                textView.setTypeface(typeface);
            }
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, decorationTheme.getTitleTextSize() * scale);
        textView.setTextColor(Color.parseColor(decorationTheme.getTitleTextColor()));
    }

    /**
     * マージンを取得
     *
     * @return  レイアウトマージン
     */
    private static LinearLayout.LayoutParams getLayoutMargins(){
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // setMargins takes pixels, so the right margin is 6px whatever the screen density; width
        // and height both wrap content.
        params.setMargins(0,0,6,0);
        return params;
    }

}
