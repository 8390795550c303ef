package com.telmezo.custom.transition;

/**
 * Placeholder for a mutation that doesn't apply (device or API level).
 */
public class ViewMutationNoop extends ViewMutation {

    public ViewMutationNoop() {
        super(0, 0);
    }

    @Override
    protected void _apply(float fraction) {
        // Nothing to do
    }
}
