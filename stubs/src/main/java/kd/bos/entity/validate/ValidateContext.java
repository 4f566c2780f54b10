// Stand-in of the host API (kd.bos): what a validator knows of its operation.
package kd.bos.entity.validate;

import kd.bos.entity.MainEntityType;

public class ValidateContext {
    private final MainEntityType subEntityType;

    public ValidateContext(MainEntityType subEntityType) {
        this.subEntityType = subEntityType;
    }

    public MainEntityType getSubEntityType() {
        return subEntityType;
    }
}
