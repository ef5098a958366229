package com.syroZo;

/**
 * Boolean value function.
 */
class BooleanValue {
}
