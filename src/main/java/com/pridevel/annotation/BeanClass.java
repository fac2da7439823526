package com.pridevel.annotation;

import com.pridevel.BaseBean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a bean class: fields of that type hold a nested bean. On a field: the bean class to create
 * for it, which must be concrete, so a field-level use always names one.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE, ElementType.FIELD })
public @interface BeanClass {

	Class<? extends BaseBean> value() default BaseBean.class;
}
