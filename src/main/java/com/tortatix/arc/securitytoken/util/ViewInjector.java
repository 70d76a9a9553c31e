/*
 * Fills fields marked with ViewInject by finding views by id inside a given view through
 * reflection, and can first inflate the layout named on the object's class. The inflate and
 * injectActivity paths read the class-level annotation's value as the layout, then bind the
 * class's own declared fields. injectHierarchy also walks up the superclasses.
 */
package com.tortatix.arc.securitytoken.util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

public class ViewInjector {

	/**
	 * activity注入绑定控件
	 * 
	 * @param obj
	 * @param activity
	 */
	public static void injectActivity(Object obj, Activity activity) {
		// The object's class must carry ViewInject; only its value is used as the layout, and id
		// is ignored here.
		ViewInject tInject = obj.getClass()
				.getAnnotation(ViewInject.class);
		int resId = tInject.value();
		View view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(resId, null);
		activity.setContentView(view);
		injectView(obj, view);
	}

	/**
	 * 注入绑定控件
	 * 
	 * @param obj
	 * @param view
	 */
	public static void injectView(Object obj, View view) {
		bindFields(obj, view, obj.getClass());
	}

	/**
	 * 注入上层类的绑定控件
	 * 
	 * @param obj
	 * @param view
	 * @param level
	 */
	public static void injectHierarchy(Object obj, View view, int level) {
		bindFields(obj, view, obj.getClass());
		Class superclass = obj.getClass().getSuperclass();
		// level counts the object's own class, so level 2 binds the class and its direct
		// superclass, while level 1 or less binds only the class.
		for (int i = 0; i < level - 1; ++i) {
			bindFields(obj, view, superclass);
			superclass = superclass.getSuperclass();
		}
	}

	/**
	 * 注入指定类的绑定控件
	 * 
	 * @param obj
	 * @param view
	 * @param clazz
	 */
	public static void injectClass(Object obj, View view, Class<?> clazz) {
		bindFields(obj, view, clazz);
	}
	
	public static View inflate(Object obj, Context context){
		return inflate(obj, context, null, false) ;
	}
    
     public static View inflate(Object obj, Context context, ViewGroup root, boolean attachToRoot){
            ViewInject tInject = obj.getClass().getAnnotation(ViewInject.class);
            int resId = tInject.value();
            LayoutInflater layoutInflater = (LayoutInflater) context
                            .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(resId, root, attachToRoot);
            injectView(obj, view);
            return view;
    }
	
	// 统一绑定方法
	private static void bindFields(Object obj, View view, Class<?> clazz) {
		// getDeclaredFields covers only this class and not inherited fields, which is why the
		// hierarchy walk calls this once per class.
		Field[] fields = clazz.getDeclaredFields();
		for (Field field : fields) {
			ViewInject viewInject = field.getAnnotation(ViewInject.class);
			if (viewInject != null) {
				int id = 0;
				try {
					id = viewInject.value() != 0 ? viewInject.value() : viewInject.id();
					field.setAccessible(true);
					// A view that is not found leaves the field at its current value instead of
					// setting it to null.
					if (view.findViewById(id) != null) {
						field.set(obj, view.findViewById(id));
					}
				} catch (Exception e) {
					// Any reflection failure, such as a field type that does not match the found
					// view, becomes an unchecked exception carrying the id.
					throw new RuntimeException(id + " map error!");
				}
			}
		}
	}
}
