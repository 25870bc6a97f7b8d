/*
 * Runtime field annotation that Bean Validation checks through InventoryURLValidator, reporting
 * "Invalid url" unless a usage sets its own message.
 */
package com.drarotix.fusion.migratecm7tocmx.validate;

import com.drarotix.fusion.migratecm7tocmx.validate.validators.InventoryURLValidator;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = InventoryURLValidator.class)
public @interface InventoryURLConstraint {
    String message() default "Invalid url";

    /**
     * Every Jakarta constraint must declare groups and payload; the empty defaults put it in the
     * Default group.
     */
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
