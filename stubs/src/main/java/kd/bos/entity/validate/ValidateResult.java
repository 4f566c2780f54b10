// Stand-in of the host API (kd.bos): the errors one validator found.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResult {
    private final List<ValidationErrorInfo> errors = new ArrayList<>();

    public List<ValidationErrorInfo> getAllErrorInfo() {
        return errors;
    }

    public void addErrorInfo(ValidationErrorInfo errorInfo) {
        errors.add(errorInfo);
    }

    public boolean isSuccess() {
        return errors.isEmpty();
    }
}
