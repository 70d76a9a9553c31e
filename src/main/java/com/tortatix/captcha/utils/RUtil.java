/*
 * Resolves resource ids by name at runtime in the context's package. Most lookups use
 * Resources.getIdentifier, which returns 0 for an unknown name, so getResColor and getResString
 * then throw Resources.NotFoundException. Styleable and attr lookups instead reflect over the
 * nested classes of the package's R class.
 */
package com.tortatix.captcha.utils;

import android.content.Context;

import java.lang.reflect.Field;

public class RUtil {
    public static int getResId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /**
     * 用反射获取R里面的资源ID
     */
    public static Object getResIdWithReflect(Context ctx, String name, String type) {
        Object resId = null;
        String className = ctx.getPackageName() + ".R";
        try {
            Class<?> clz = Class.forName(className);
            Class<?>[] classes = clz.getClasses();
            //找到R文件里面的class
            for (Class<?> c : classes) {
                if (c.getSimpleName().equals(type)) {
                    Field[] fs = c.getFields();
                    //遍历fields
                    for (Field f : fs) {
                        String temp = f.getName();
                        if (temp.equals(name)) {
                            System.out.println(temp);
                            resId = f.get(null);
                            return resId;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resId;
    }

    public static int getResStyleId(Context context, String name) {
        return getResId(context, name, "style");
    }

    public static int getResLayoutId(Context context, String name) {
        return getResId(context, name, "layout");
    }

    public static int getResDrawableId(Context context, String name) {
        return getResId(context, name, "drawable");
    }

    public static int getResViewId(Context context, String name) {
        return getResId(context, name, "id");
    }

    public static int getResColor(Context context, String name) {
        return context.getResources().getColor(getResId(context, name, "color"));
    }

    public static int getResColorId(Context context, String name) {
        return getResId(context, name, "color");
    }

    public static int getResAnimId(Context context, String name) {
        return getResId(context, name, "anim");
    }

    public static String getResString(Context context, String name) {
        return context.getResources().getString(getResId(context, name, "string"));
    }

    public static int getResRawId(Context context, String name) {
        return getResId(context, name, "raw");
    }

    public static int getResStyleableId(Context context, String name) {
        // A styleable index field holds an Integer; a missing name gives null, and unboxing it
        // throws NullPointerException.
        return (Integer) getResIdWithReflect(context, name, "styleable");
    }

    public static int[] getStyleableArray(Context context, String name) {
        // Styleable arrays are int[] fields in the same nested class; a missing name returns null.
        return (int[]) getResIdWithReflect(context, name, "styleable");
    }

    public static int getResAttrId(Context context, String name) {
        // As with getResStyleableId, a missing attr name throws NullPointerException on unboxing.
        return (Integer) getResIdWithReflect(context, name, "attr");
    }
}
