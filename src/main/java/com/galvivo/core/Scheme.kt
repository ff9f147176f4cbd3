package com.galvivo.core

/**
 * A scheme handed back by identity verification; only its type is used here.
 */
class Scheme
