/*
 * Bean Validation check for fields marked with InventoryURLConstraint. A null or empty string
 * passes, which leaves the field optional, and any other value must satisfy
 * Validator.isValidInventoryUrl.
 */
package com.drarotix.fusion.migratecm7tocmx.validate.validators;

import com.drarotix.fusion.migratecm7tocmx.utils.Validator;
import com.drarotix.fusion.migratecm7tocmx.validate.InventoryURLConstraint;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.springframework.util.StringUtils;

public class InventoryURLValidator implements ConstraintValidator<InventoryURLConstraint, String> {

  @Override
  public void initialize(InventoryURLConstraint urlConstraint) {
  }

  @Override
  public boolean isValid(String urlField,
                         ConstraintValidatorContext cxt) {
    return StringUtils.isEmpty(urlField) || Validator.isValidInventoryUrl(urlField);
  }

}
