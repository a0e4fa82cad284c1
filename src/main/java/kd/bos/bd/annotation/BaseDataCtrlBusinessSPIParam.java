/*
 * Marks a base-data extension implementation with what it applies to. An entity SPI lists entity
 * ids in entityIds; a template SPI sets isTemplate and lists template numbers, and then applies to
 * every entity whose inherit path holds one of those templates. A higher order ranks first.
 * BaseDataBusinessServiceUtils reads it at run time, so it is kept at run time.
 */
package kd.bos.bd.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 主数据扩展SPI注解参数
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BaseDataCtrlBusinessSPIParam {

    /** 是否模板SPI */
    boolean isTemplate() default false;

    /** 模板编码 */
    String[] templateNumbers() default {};

    /** 实体标识 */
    String[] entityIds() default {};

    /** 优先级，值越大越优先 */
    int order() default 0;
}
