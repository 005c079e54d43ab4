package com.tordenex.main;

/**
 * The reader's help overlay on a phone.
 */
public class SmartPhoneUserReaderInstructionOverlay extends UserInstructionOverlay {
}
