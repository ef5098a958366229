package com.syroZo;

/**
 * Simple aggregate functions and other functions.
 */
class SimpleFuncs {
}
