package com.syroZo;

/**
 * Journal manager.
 */
class Journal {
}
