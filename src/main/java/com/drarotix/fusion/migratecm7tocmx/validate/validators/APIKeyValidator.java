/*
 * Bean Validation check for fields marked with APIKeyConstraint. A null or empty string passes,
 * which makes the field optional, and any other value must satisfy Validator.isValidApiKey.
 */
package com.drarotix.fusion.migratecm7tocmx.validate.validators;

import com.drarotix.fusion.migratecm7tocmx.utils.Validator;
import com.drarotix.fusion.migratecm7tocmx.validate.APIKeyConstraint;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.springframework.util.StringUtils;

public class APIKeyValidator implements ConstraintValidator<APIKeyConstraint, String> {

  @Override
  public void initialize(APIKeyConstraint apiKeyConstraint) {
  }

  @Override
  public boolean isValid(String apiKeyField,
                         ConstraintValidatorContext cxt) {
    return StringUtils.isEmpty(apiKeyField) || Validator.isValidApiKey(apiKeyField);
  }

}
