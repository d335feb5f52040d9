package com.unionpay.cloudpos;

/**
 * Algorithm constants for the devices; AlgorithmConstantsExt adds the extended PIN pad's.
 */
public interface AlgorithmConstants {
}
