/*
 * Resolves drawable ids, colors and strings by resource name from the host application through
 * RUtil, and falls back to built-in values when the host supplies nothing. Strings fall back to a
 * static table of Chinese texts. Colors fall back to fixed hex values, parsed on every call. The
 * retry drawable falls back to -1, or to a rounded shape built in code. Every method is static and
 * takes the Context used for the lookup. The fallback table is the only state.
 */
package com.tortatix.captcha.core.manager;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextUtils;

import com.tortatix.captcha.utils.DeviceUtils;
import com.tortatix.captcha.utils.LogUtil;
import com.tortatix.captcha.utils.RUtil;

import java.util.HashMap;

public class ResManager {

    /** 向宿主工程导入的资源ID  begin**/

    private static final String IMG_NAV_CLOSE = "pw_captcha_nav_close";
    private static final String IMG_NET_ERROR = "pw_captcha_net_error";
    private static final String IMG_LOADING = "pw_captcha_loading";
    private static final String IMG_NAV_REFRESH = "pw_captcha_nav_refresh";
    private static final String IMG_NET_ERROR_RETRY = "pw_captcha_net_error_retry";
    private static final String COLOR_NET_ERROR_TIP = "pw_captcha_net_error_tip";
    private static final String COLOR_TOOLS_BAR_BG = "pw_captcha_tools_bar";
    private static final String COLOR_NET_PROGRESS_BAR = "pw_captcha_net_progress_bar";
    private static final String COLOR_LOADING_BG = "pw_captcha_loading_bg";
    /**
     * STRING_ names are public because ErrorManager passes them to getString. STRING_NET_ERROR and
     * IMG_NET_ERROR hold the same name, but they are looked up as different resource types.
     */
    public static final String STRING_NET_ERROR = "pw_captcha_net_error";
    public static final String STRING_NET_ERROR_CLOSE = "pw_captcha_net_error_close";
    public static final String STRING_NET_ERROR_RETRY = "pw_captcha_net_error_retry";
    public static final String STRING_LOADING = "pw_captcha_loading";
    public static final String STRING_LOAD_TIMEOUT = "pw_captcha_load_timeout";
    public static final String STRING_ERROR_FUNCTION_NOT_EXIST = "pw_captcha_error_function_not_exist";
    public static final String STRING_ERROR_PARAM = "pw_captcha_error_param";
    public static final String STRING_JS_PARSE_EXCEPTION = "pw_captcha_js_data_parse_error";
    public static final String STRING_TICKET_EXPIRED_REQUIRE_RETRY = "pw_captcha_ticket_expired";
    public static final String STRING_ERROR_UNKNOWN_EXCEPTION = "pw_captcha_unknown_error";


    /** 向宿主工程导入的资源ID  end**/
    private static final String COLOR_VALUE_NET_ERROR_TIP = "#767676";
    /**
     * Fallback colors, used when the host defines no matching color resource. Color.parseColor
     * turns them into ints on each call.
     */
    private static final String COLOR_VALUE_TOOLS_BAR_BG = "#f3f6f6";
    private static final String COLOR_VALUE_NET_PROGRESS_BAR = "#5a90d4";
    private static final String COLOR_VALUE_LOADING_BG = "#80404040";

    /**
     * Fallback texts keyed by the same resource names. A name that is missing from both the host
     * and this table makes getString return null.
     */
    private static HashMap<String, String> sStringMap = new HashMap<>();

    static {
        sStringMap.put(STRING_NET_ERROR, "网络已断开.");
        sStringMap.put(STRING_NET_ERROR_RETRY, "请重试");
        sStringMap.put(STRING_NET_ERROR_CLOSE, "关闭");
        sStringMap.put(STRING_ERROR_FUNCTION_NOT_EXIST, "该方法未实现");
        sStringMap.put(STRING_ERROR_PARAM, "参数错误");
        sStringMap.put(STRING_JS_PARSE_EXCEPTION, "数据解析出错");
        sStringMap.put(STRING_TICKET_EXPIRED_REQUIRE_RETRY, "重试次数过多或ticket过期，请关闭后重试");
        sStringMap.put(STRING_LOADING, "加载中...");
        sStringMap.put(STRING_LOAD_TIMEOUT, "加载超时");
        sStringMap.put(STRING_ERROR_UNKNOWN_EXCEPTION, "未知错误.");
    }

    /**
     * The four image getters return RUtil's result directly, with no fallback value and no
     * exception handling, unlike getDrawableNetErrorRetry.
     */
    public static int getImgNavClose(Context context) {
        return RUtil.getResDrawableId(context, IMG_NAV_CLOSE);
    }

    public static int getImgNavError(Context context) {
        return RUtil.getResDrawableId(context, IMG_NET_ERROR);
    }

    public static int getImgLoading(Context context) {
        return RUtil.getResDrawableId(context, IMG_LOADING);
    }

    public static int getImgNavRefresh(Context context) {
        return RUtil.getResDrawableId(context, IMG_NAV_REFRESH);
    }
    /**
     * Tries the host string first. If the lookup throws, or returns null or an empty string, the
     * result comes from sStringMap instead. For example, a host without pw_captcha_load_timeout
     * gets the built-in load-timeout text.
     */
    public static String getString(Context context, String stringId) {
        String s = "";
        try {
            s = RUtil.getResString(context, stringId);
        } catch (Exception e) {
            // do nothing
        }

        return TextUtils.isEmpty(s) ? sStringMap.get(stringId) : s;
    }

    /**
     * The fallback is assigned first, so a lookup that throws leaves it in place; the exception is
     * only logged. The other three color getters follow the same pattern.
     */
    public static int getColorNetErrorTip(Context context) {
        int color = Color.parseColor(COLOR_VALUE_NET_ERROR_TIP);
        try {
            color = RUtil.getResColor(context, COLOR_NET_ERROR_TIP);
        } catch (Exception e) {
            LogUtil.e(e.toString());
        }
        return color;
    }

    public static int getColorToolsBarBg(Context context) {
        int color = Color.parseColor(COLOR_VALUE_TOOLS_BAR_BG);
        try {
            color = RUtil.getResColor(context, COLOR_TOOLS_BAR_BG);
        } catch (Exception e) {
            LogUtil.e(e.toString());
        }
        return color;
    }

    public static int getColorLoadingBg(Context context) {
        int color = Color.parseColor(COLOR_VALUE_LOADING_BG);
        try {
            color = RUtil.getResColor(context, COLOR_LOADING_BG);
        } catch (Exception e) {
            LogUtil.e(e.toString());
        }
        return color;
    }

    public static int getColorNetProgressBar(Context context) {
        int color = Color.parseColor(COLOR_VALUE_NET_PROGRESS_BAR);
        try {
            color = RUtil.getResColor(context, COLOR_NET_PROGRESS_BAR);
        } catch (Exception e) {
            LogUtil.e(e.toString());
        }
        return color;
    }

    /**
     * -1 is returned when the drawable lookup throws. getDefaultDrawableNetErrorRetry builds a
     * replacement without any resource.
     */
    public static int getDrawableNetErrorRetry(Context context) {
        int id = -1;
        try {
            id = RUtil.getResDrawableId(context, IMG_NET_ERROR_RETRY);
        } catch (Exception e) {
            LogUtil.e(e.toString());
        }
        return id;
    }

    public static Drawable getDefaultDrawableNetErrorRetry(Context context) {
        // A 2dp radius converted to pixels. The eight values are x/y radius pairs for the four
        // corners, so all corners round equally. A null inset gives a filled shape, whose paint
        // uses the progress-bar color, including any host override.
        float r = DeviceUtils.dip2px(context, 2.0F);
        float[] rs = new float[]{r, r, r, r, r, r, r, r};
        ShapeDrawable d = new ShapeDrawable(new RoundRectShape(rs, null, null));
        d.getPaint().setColor(getColorNetProgressBar(context));
        return d;
    }
}
