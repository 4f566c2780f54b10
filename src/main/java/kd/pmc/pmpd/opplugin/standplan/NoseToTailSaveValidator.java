/*
 * Its validate method is empty, so it never reports an error.
 */
package kd.pmc.pmpd.opplugin.standplan;

import kd.bos.entity.validate.AbstractValidator;

public class NoseToTailSaveValidator extends AbstractValidator {

  @Override
  public void validate() {
  }
}
