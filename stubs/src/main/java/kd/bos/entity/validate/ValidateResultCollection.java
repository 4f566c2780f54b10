// Stand-in of the host API (kd.bos): the errors of all validators of an operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResultCollection {
    private final List<ValidateResult> results = new ArrayList<>();

    public List<ValidateResult> getValidateErrors() {
        return results;
    }

    public void addValidateError(String key, ValidateResult result) {
        if (!result.getAllErrorInfo().isEmpty()) {
            results.add(result);
        }
    }

    public int getErrorCount() {
        int count = 0;
        for (ValidateResult result : results) {
            count += result.getAllErrorInfo().size();
        }
        return count;
    }
}
