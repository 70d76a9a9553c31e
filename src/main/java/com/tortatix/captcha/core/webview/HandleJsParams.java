/*
 * Runtime-kept parameter marker. Its value names the JSON field whose text is passed to that
 * parameter.
 */
package com.tortatix.captcha.core.webview;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 该注释注解于方法参数，一个参数对应js请求的一个参数
 */

@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface HandleJsParams {
    String value() default "";
}
