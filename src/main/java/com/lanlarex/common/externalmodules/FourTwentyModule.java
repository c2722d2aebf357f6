package com.lanlarex.common.externalmodules;

import com.dallelor.system.ArrayUtils;
import com.dallelor.system.JANOS;

/**
 * Four 4-20 mA inputs and two outputs. Inputs are four shorts at bytes 0-7; outputs are two shorts
 * at bytes 8-11.
 */
public class FourTwentyModule extends DeviceInfo {

    private final double[] _scaledIns = new double[4];
    private final double[] _savedScaledIns = new double[4];
    private final double[] _scaledOuts = new double[4];
    private final double[] _savedScaledOuts = new double[4];

    public static FourTwentyModule getModuleAtIndex(int moduleIndex) {
        long deviceAddress = DeviceInfo.getModuleAddressAtIndex("TypeFE", moduleIndex);
        if (-1 != deviceAddress) {
            FourTwentyModule device = new FourTwentyModule(deviceAddress, moduleIndex);

            return device;
        }
        return null;
    }

    public FourTwentyModule(long deviceAddress, int index) {
        super(deviceAddress, index);

        // Two output shorts: channel 0 at bytes 0-1, channel 1 at bytes 2-3.
        _writeBlock = new byte[4];

        _rawIn = new int[4];
        _rawOut = new int[2];
    }

    @Override
    public void update() {
        byte[] deviceBlock = read();
        if (Updated) {
            for (int i = 0; i < 4; i++) {
                // Masking keeps the short unsigned. Full scale 65520 maps to 20 mA, so raw 32760
                // gives 12.0 mA.
                _rawIn[i] = ArrayUtils.getShort(deviceBlock, i * 2) & 0xffff;
                _scaledIns[i] = ((_rawIn[i] / 65520.0) * 16.0) + 4.0;
                // With two decimal places, 12.3456 rounds to 12.35. A value of -1 keeps full
                // precision.
                if (-1 != _significantDecimalPlaces) {
                    double scale = Math.pow(10, _significantDecimalPlaces);
                    _scaledIns[i] = (double) (Math.round(_scaledIns[i] * scale)) / scale;
                }
            }

            // Logs only the inputs whose scaled value changed since the last update.
            for (int i = 0; i < 4; i++) {
                if (_savedScaledIns[i] != _scaledIns[i]) {
                    _savedScaledIns[i] = _scaledIns[i];
                    System.out.println(String.format("4-20ma In[%d] updated: " + _precisionString, i, _scaledIns[i]));
                }
            }

            for (int i = 0; i < 2; i++) {
                _rawOut[i] = ArrayUtils.getShort(deviceBlock, (i * 2) + 8) & 0xffff;
                _scaledOuts[i] = ((_rawOut[i] / 65520.0) * 16.0) + 4.0;
                if (-1 != _significantDecimalPlaces) {
                    double scale = Math.pow(10, _significantDecimalPlaces);
                    _scaledOuts[i] = (double) (Math.round(_scaledOuts[i] * scale)) / scale;
                }
            }

            for (int i = 0; i < 2; i++) {
                if (_savedScaledOuts[i] != _scaledOuts[i]) {
                    _savedScaledOuts[i] = _scaledOuts[i];
                    System.out.println(String.format("4-20ma Out[%d] updated: " + _precisionString, i, _scaledOuts[i]));
                }
            }

        }
    }

    /**
     * Returns a fraction of full scale from 0.0 to 1.0, not a percent: raw 32760 gives 0.5.
     */
    public double getPercentageIn(int channel) {
        int value = getRawIn(channel);
        double percentage = value / 65520.0;
        return percentage;
    }

    public double getScaledInput(int channel) {
        // channel is 0-based but registry names are 1-based, so channel 0 reads Ain1. Min and Max
        // default to 0 and 100.
        String channelBaseString = String.format("Externals/%s/Ain%d", DeviceAddressString, channel + 1);
        double min = JANOS.getRegistryDouble(channelBaseString + "/Min", 0);
        double max = JANOS.getRegistryDouble(channelBaseString + "/Max", 100);
        double scaledValue = (getPercentageIn(channel) * (max - min)) + min;
        return scaledValue;
    }

    public double getPercentageOut(int channel) {
        int value = getRawOut(channel);
        double percentage = value / 65520.0;
        System.out.println(String.format("%.2f ", percentage) + "%");
        return percentage;
    }

    public double getScaledOutput(int channel) {
        String channelBaseString = String.format("Externals/%s/Aout%d", DeviceAddressString, channel + 1);
        double min = JANOS.getRegistryDouble(channelBaseString + "/Min", 0);
        double max = JANOS.getRegistryDouble(channelBaseString + "/Max", 100);
        double scaledValue = (getPercentageOut(channel) * (max - min)) + min;
        return scaledValue;
    }

    /**
     * Inverse of getScaledOutput: with the default 0 to 100 range, a value of 25 writes raw 16380.
     * Takes effect only on commit().
     */
    public void setScaledOutput(int channel, double value) {
        String channelBaseString = String.format("Externals/%s/Aout%d", DeviceAddressString, channel + 1);
        double min = JANOS.getRegistryDouble(channelBaseString + "/Min", 0);
        double max = JANOS.getRegistryDouble(channelBaseString + "/Max", 100);
        double targetDelta = value - min;
        double totalDelta = max - min;
        double percentage = targetDelta / totalDelta;
        setRawOutput(channel, (int) (percentage * 65520));
    }

    /**
     * percentage is 0-100 here, unlike getPercentageOut, which returns a fraction.
     */
    public void setPercentageOutput(int channel, double percentage) {
        percentage /= 100.0;
        setRawOutput(channel, (int) (65520.0 * percentage));
    }

    /**
     * Values above 32767 wrap to a negative short but keep the same 16 bits.
     */
    public void setRawOutput(int channel, int value) {
        System.out.println("set output for channel " + channel + " to " + value);
        ArrayUtils.setShort(_writeBlock, channel * 2, (short) value);
    }

    public String getInputUnits(int channel) {
        String channelBaseString = String.format("Externals/%s/Ain%d", DeviceAddressString, channel + 1);
        String units = JANOS.getRegistryString(channelBaseString + "/Units", "ma");
        return units;
    }

    public String getOutputUnits(int channel) {
        String channelBaseString = String.format("Externals/%s/Aout%d", DeviceAddressString, channel + 1);
        String units = JANOS.getRegistryString(channelBaseString + "/Units", "ma");
        return units;
    }

}
