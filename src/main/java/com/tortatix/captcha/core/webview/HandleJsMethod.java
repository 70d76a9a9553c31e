/*
 * Runtime-kept method marker. Its value is the message type that JavaScriptInterfaceHandler maps
 * to the annotated method.
 */
package com.tortatix.captcha.core.webview;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 实现此方法，以准备处理js调用JavaScriptInterface
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface HandleJsMethod {
    String value() default "";
}
