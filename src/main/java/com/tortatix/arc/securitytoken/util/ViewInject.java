/*
 * Runtime annotation naming a layout resource on a class or a view id on a field; for fields, a
 * non-zero value takes precedence over id.
 */
package com.tortatix.arc.securitytoken.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)  //声明注解的保留期限 RetentionPolicy.RUNTIME 表示注解会保留到class字节码都被虚拟机加载, 并且可以在运行时通过反射获取到
@Target({ElementType.FIELD, ElementType.TYPE})  //注解应用的目标: 属性和类
public @interface ViewInject
{
    int value() default 0;
    int id() default 0;
}
