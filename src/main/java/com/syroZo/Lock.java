package com.syroZo;

/**
 * Lock manager.
 */
class Lock {
}
