package com.syroZo;

/**
 * Transaction manager.
 */
class Transaction {
}
