/*
 * Six record kinds; declaration order fixes their ordinals and entries order.
 */
package com.brasavia.norquayscale

enum class Record {
    LOAD,

    BIN,

    CONTRACT,

    TRANSFER,

    INVOICE,

    FIELD;
}
