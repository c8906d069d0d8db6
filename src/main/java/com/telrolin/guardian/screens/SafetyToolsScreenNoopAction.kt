package com.telrolin.guardian.screens

// An action that does nothing.
private class SafetyToolsScreenNoopAction() : () -> Unit {
    /**
     * Empty body, so invoking it has no side effects and can be repeated freely.
     */
    override fun invoke() { }
}
