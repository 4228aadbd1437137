/*
 * Decodes byte frames received over Bluetooth from a vehicle controller into display strings, and
 * keeps the decoded values in fields that later calls depend on. Each parse method reads fixed
 * offsets, and none uses byte 0, so each buffer must be long enough for the highest index it
 * touches. parseMotorParams must run before parseMileage, parseSpeed and parseBatteryRemain,
 * because it sets hallToKm and the communication mode those conversions use; until then hallToKm
 * is 0, so every Hall count converts to 0 km. parseCharge supplies totalCharge, and parseCharge or
 * parseBatteryRemain supplies remainingCharge; the percentage and computeRemainingMileage read
 * both afterwards.
 */
package com.quamerio.customer.ble;

import android.util.Log;

import com.quamerio.customer.util.DataUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 蓝牙解析公共类
 *
 */
public class BleDataParser {
    public boolean locked = true;// 车辆锁车与否
    public boolean noFault = true;// 没有故障
    public boolean percentZero = false;// 百分比是否为0
    public String remainingPercent;// 剩余电量百分比
    public String remainingMileageText;// 剩余里程
    public double remainingMileage;// 剩余里程Double类型
    /**
     * Static, so the latest trip mileage text is shared by every BleDataParser instance;
     * parseMileage writes it with three decimals and no unit.
     */
    public static String thisMileageText;// 本次里程
    public String faultText = "无故障";
    /**
     * Static and shared across instances; parseMotorParams stores byte 8 of the motor-parameter
     * frame here.
     */
    public static int batteryStatusCode;// 电池类型代码
    private double thisMileage;// 本次里程
    private double motorGearRatio;// 电机变速比
    private double rearGearRatio;// 后轮变速比
    private double polePairs;// 极对数
    private double wheelRadius;// 轮圈
    private double batteryAmpHours;// 电池安时数
    private double wheelPerimeter;// 轮子周长
    private long totalCharge;// 总电量
    private long remainingCharge;// 剩余电量
    private long thisCharge;// 本次电量
    private double totalMileage;// 总里程
    private String totalMileageText;// 总里程
    private int[] pcbVersion = {0, 0};// pcb版本号
    private int[] firmwareVersion = {0, 0, 0};// 固件版本号
    private boolean controllerConnected;// 控制器连接状态
    private boolean cruiseSetSuccess;// 续航设置成功
    public boolean electronicLockOn;// 电子锁
    private int hallSpeed;// 控制器返回的霍尔速度
    /**
     * Reset to false by parseMotorParams whenever hallToKm is recomputed. parseMileage sets it
     * after dividing the 1.356 factor out in mode 0, and parseSpeed reads it to decide whether it
     * must divide that factor out itself.
     */
    public boolean hallRatioConverted = false;// 霍尔到千米的比例是否经过转换
    /**
     * Holds one entry for each of the five decoded fault kinds, mapped to 故障 or 正常; parseFaults
     * writes all five keys on every call, so no stale entry survives a new frame.
     */
    public Map<String, String> faultMap = new HashMap<>();
    /**
     * Kilometres per Hall count, computed by parseMotorParams; it stays 0 until that method runs.
     */
    public double hallToKm;// 霍尔到千米的比例


    /**
     * 运行时间
     *
     * @param runTimeBuffer 运行时间进制信息
     */
    public String parseRunTime(byte[] runTimeBuffer) {
        // The day count is 16-bit with byte 2 as the high byte, so bytes 0x01 and 0x02 give 258
        // days; bytes 4 to 6 are hour, minute and second.
        int day = DataUtil.toUnsigned(runTimeBuffer[2]) << 8 | DataUtil.toUnsigned(runTimeBuffer[3]);
        int hour = DataUtil.toUnsigned(runTimeBuffer[4]);
        int minute = DataUtil.toUnsigned(runTimeBuffer[5]);
        int second = DataUtil.toUnsigned(runTimeBuffer[6]);
        String runTimeText = "" + day + "天" + hour + "小时" + minute + "分" + second + "秒";
        return runTimeText;
    }

    /**
     * 上下锁状态
     *
     * @param lockState 锁状态数据
     */
    public String parseLockState(byte[] lockState) {
        String lockStateText = "数据错误";
        // Only value 0 clears locked. Values 1 to 4, and anything else, leave the vehicle treated
        // as locked, and unknown values keep the 数据错误 text.
        switch (lockState[1]) {
            case 0:
                lockStateText = "解锁状态";
                locked = false;
                break;
            case 1:
                lockStateText = "控制器断开连接";
                locked = true;
                break;
            case 2:
                lockStateText = "租期到期";
                locked = true;
                break;
            case 3:
                lockStateText = "ATCmd";
                locked = true;
                break;
            case 4:
                lockStateText = "防盗器遥控上锁";
                locked = true;
                break;
            default:
                locked = true;
                break;
        }
        return lockStateText;

    }

    /**
     * 电机参数,车载通通信方式
     *
     * @param motorParams 电机变速比，后轮变速比，极对数，轮圈，电池安时数，电池类型
     */
    public String parseMotorParams(byte[] motorParams) {
        String communicationModeText = null;
        String motorParamsText = "";
        int[] arr = DataUtil.bytesToInts(motorParams);
        // communicationMode is only updated for values 0 to 2. Any other value keeps the previous
        // mode and leaves communicationModeText null, which string concatenation turns into the
        // text null at the start of the result.
        switch (arr[2]) {
            case 0:
                communicationMode = arr[2];
                communicationModeText = "\n通讯方式:" + "通用版" + "\n";
                break;
            case 1:
                communicationMode = arr[2];
                communicationModeText = "\n通讯方式:" + "一键通" + "\n";
                break;
            case 2:
                communicationMode = arr[2];
                communicationModeText = "\n通讯方式:" + "双向控制版" + "\n";
                break;
        }
        // Bytes 3 to 8 are stored as gear ratios, pole pairs, wheel value, amp-hours and battery
        // code; the first four feed the hallToKm formula below.
        motorGearRatio = arr[3];
        rearGearRatio = arr[4];
        polePairs = arr[5];
        wheelRadius = arr[6];
        batteryAmpHours = arr[7];
        batteryStatusCode = arr[8];
        // 求轮子周长
        wheelPerimeter = 7.979645340118075 * wheelRadius / 100;
        // 霍尔计数到千米的换算系数
        hallToKm = 1.356 * wheelPerimeter / (6 * polePairs * 1000) / motorGearRatio * rearGearRatio;
        // Makes parseMileage strip the 1.356 factor again from the newly computed value when the
        // mode is 0.
        hallRatioConverted = false;
        motorParamsText = communicationModeText + "电机齿轮变速比:" + motorGearRatio + "\n" + "后轮齿轮变速比" + rearGearRatio + "\n" + "极对数" + polePairs + "\n" + "轮径" + wheelRadius + "\n" + "电池安时数" + batteryAmpHours;
        return motorParamsText;
    }

    /**
     * 电机故障
     */
    public String parseFaults(byte[] faults) {
        String faultsText = "";
        faultText = "无故障";
        int[] arr = DataUtil.bytesToInts(faults);
        // Any set bit in byte 1 marks a fault, including bits 0x02, 0x04 and 0x80, which add no
        // map entry or text.
        if (arr[1] != 0x00) {
            noFault = false;
        }
        // 电机缺相
        if ((arr[1] & 0x01) > 0) {
            faultMap.put("电机缺相", "故障");
            faultText = faultText + "\n电机缺相";
        } else {
            faultMap.put("电机缺相", "正常");
        }

        // 欠压保护
        if ((arr[1] & 0x08) > 0) {
            faultMap.put("欠压保护", "故障");
            faultText = faultText + "\n欠压保护故障";
        } else {
            faultMap.put("欠压保护", "正常");
        }

        // 控制器
        if ((arr[1] & 0x10) > 0) {
            faultMap.put("控制器", "故障");
            faultText = faultText + "\n控制器故障";
        } else {
            faultMap.put("控制器", "正常");
        }

        // 转把
        if ((arr[1] & 0x20) > 0) {
            faultMap.put("转把", "故障");
            faultText = faultText + "\n转把故障";
        } else {
            faultMap.put("转把", "正常");
        }

        // 霍尔
        if ((arr[1] & 0x40) > 0) {
            faultMap.put("霍尔", "故障");
            faultText = faultText + "\n霍尔故障";
        } else {
            faultMap.put("霍尔", "正常");
        }
        // faultMap is a HashMap, so these lines follow its iteration order, not the order the
        // checks ran in.
        for (String key : faultMap.keySet()) {
            faultsText = faultsText + "\n" + key + faultMap.get(key);
        }

        if (arr[1] != 0x00) {
            noFault = false;
            faultText = faultText.substring(1);
        } else {
            noFault = true;
        }
        return faultsText;

    }

    /**
     * 电量信息
     *
     * @param charge 总电量 剩余电量 本次电量
     */
    public String parseCharge(byte[] charge) {
        // Three unsigned four-byte counters, each passed to DataUtil with its highest index first:
        // bytes 1 to 4 hold the total, 5 to 8 the remaining charge and 9 to 12 this trip's charge.
        totalCharge = DataUtil.bytesToUnsignedLong(charge[4], charge[3], charge[2], charge[1]);
        remainingCharge = DataUtil.bytesToUnsignedLong(charge[8], charge[7], charge[6], charge[5]);
        thisCharge = DataUtil.bytesToUnsignedLong(charge[12], charge[11], charge[10], charge[9]);
        // 计算百分比
        if (totalCharge == 0) {
            percentZero = true;
            remainingPercent = "0%";
        } else {
            // Integer division truncates, so 455 remaining of 1000 total gives 45%. percentZero is
            // true only when the remaining charge times 100 is smaller than the total.
            percentZero = remainingCharge * 100 / totalCharge <= 0;
            if (percentZero) {
                remainingPercent = (remainingCharge * 100 / totalCharge) + "%";
            } else {
                long value = Math.round(((double) (remainingCharge * 100 / totalCharge) - 0) / 1);
                remainingPercent = value + "%";
            }
        }
        String chargeText = "\n总电量:" + totalCharge + "\n剩余电量:" + remainingCharge + "\n本次电量:" + thisCharge + "\n剩余百分比:" + remainingPercent;
        return chargeText;
    }

    /**
     * Defaults to 0, so parseMileage treats the vehicle as mode 0 until parseMotorParams reads a
     * valid mode byte.
     */
    private int communicationMode;// 通讯方式：0通用版 1一键通 2双向控制版

    /**
     * 里程信息
     */
    public String parseMileage(byte[] mByte) {
        // Only mode 0 removes the 1.356 factor from hallToKm; modes 1 and 2 keep it in the mileage
        // conversion.
        if (communicationMode == 0) {
            Log.e("jj", "hallToKm   " + hallToKm + " RATIO  " + 1.356);
            // 换算系数只转换一次
            if (!hallRatioConverted) {
                hallToKm = hallToKm / 1.356;
                hallRatioConverted = true;
            }
        }
        Log.e("jj", "mByte[12]   " + mByte[12] + "   " + mByte[11] + "   " + mByte[10] + "   " + mByte[9]);
        long totalMileages = DataUtil.bytesToUnsignedLong(mByte[4], mByte[3], mByte[2], mByte[1]);
        long remainMileages = DataUtil.bytesToUnsignedLong(mByte[8], mByte[7], mByte[6], mByte[5]);
        long thisMileages = DataUtil.bytesToUnsignedLong(mByte[12], mByte[11], mByte[10], mByte[9]);
        // Each raw counter is a Hall count times hallToKm; for example, 10000 counts at 0.001 give
        // 10 km.
        totalMileage = hallToKm * (double) totalMileages;
        remainingMileage = hallToKm * (double) remainMileages;
        thisMileage = hallToKm * (double) thisMileages;
        Log.e("jj", "thisMileage   " + thisMileage + " hallToKm  " + hallToKm);
        totalMileageText = DataUtil.formatNumber(totalMileage, 2) + "公里";
        // The frame's remaining distance is then passed through the charge-based rule. That rule
        // uses totalCharge and remainingCharge from the latest parseCharge or parseBatteryRemain.
        remainingMileage = computeRemainingMileage(totalCharge, remainingCharge, remainingMileage);
        remainingMileageText = DataUtil.formatNumber(remainingMileage, 0) + "公里";
        thisMileageText = DataUtil.formatNumber(thisMileage, 3);
        Log.e("jj", "strThisMileage  " + thisMileageText);
        String mileageMeg = "\n总里程:" + totalMileageText + "\n剩余里程:" + remainingMileageText + "\n本次里程:" + thisMileageText;
        return mileageMeg;
    }


    /**
     * 历史故障
     */
    public String parseHistoryFault(byte[] mByte) {
        String hisFaultText = "\n数据错误";
        int[] arr = DataUtil.bytesToInts(mByte);
        // Byte 1 selects the reply kind. For 0x00, byte 2 is the stored fault count; other
        // unlisted values keep the 数据错误 text.
        switch (arr[1]) {
            case 0x00:
                hisFaultText = "\n历史故障：" + arr[2] + " 条";
                break;
            case 0x01:
                hisFaultText = "\n历史故障信息";
                break;
            case 0x02:
                hisFaultText = "\n删除历史故障成功";
                break;
        }
        return hisFaultText;
    }

    /**
     * 剩余电量
     *
     * @param battery 保护 剩余电量 里程
     */
    public String parseBatteryRemain(byte[] battery) {
        // Byte 1 of this frame is the same fault mask that parseFaults decodes, so faultMap,
        // faultText and noFault are refreshed here too.
        String faultsText = parseFaults(battery);
        // Only the remaining charge is read here. The total keeps whatever the last parseCharge
        // stored, so the percentage is 0% until one has run.
        remainingCharge = DataUtil.bytesToUnsignedLong(battery[5], battery[4], battery[3], battery[2]);
        if (totalCharge == 0) {
            percentZero = true;
            remainingPercent = "0%";
        } else {
            percentZero = remainingCharge * 100 / totalCharge <= 0;
            if (percentZero) {
                remainingPercent = (remainingCharge * 100 / totalCharge) + "%";
            } else {
                long value = Math.round(((double) (remainingCharge * 100 / totalCharge) - 0) / 1);
                remainingPercent = value + "%";
            }
        }
        // Bytes 6 to 9 are a Hall count, converted with hallToKm as it stands, whether or not
        // parseMileage has already removed the 1.356 factor.
        double mileages = DataUtil.bytesToUnsignedLong(battery[9], battery[8], battery[7], battery[6]);
        remainingMileage = hallToKm * mileages;
        remainingMileage = computeRemainingMileage(totalCharge, remainingCharge, remainingMileage);
        remainingMileageText = DataUtil.formatNumber(remainingMileage, 0) + "公里";
        String remainBatteryText = faultsText + "\n电量百分比:" + remainingPercent + "\n剩余里程:" + remainingMileageText;
        return remainBatteryText;
    }

    private String speedText;// 报文里的速度值

    /**
     * 查询速度
     */
    public String parseSpeed(byte[] speed) {
        int[] arr = DataUtil.bytesToInts(speed);
        // 控制器速度
        hallSpeed = arr[1] << 8 | arr[2];
        // 千米每小时
        double speedValue = (hallRatioConverted ? hallToKm : hallToKm / 1.356) * (double) hallSpeed / 0.5 * 3600;
        speedText = DataUtil.formatNumber(speedValue, 2) + "km/h";
        String speedTextMsg = "\n霍尔速度：" + hallSpeed + "\n电动车速度：" + speedText;
        return speedTextMsg;

    }

    /**
     * 控制器状态
     */
    public String parseControllerState(byte[] controller) {
        String controllerText = "\n控制器断开";
        // Any non-zero byte 1 means connected; only 0x00 means disconnected.
        if (controller[1] == 0x00) {
            controllerConnected = false;
        } else {
            controllerConnected = true;
        }
        if (controllerConnected) {
            controllerText = "\n控制器连接";
        }
        return controllerText;
    }

    /**
     * 续航设置返回
     */
    public String parseCruiseResult(byte[] supportDoneByte) {
        String cruiseText = "";
        // Only 0x01 counts as success; any other value, including 0x02, reports failure.
        if (supportDoneByte[1] == 0x01) {
            cruiseSetSuccess = true;
        } else {
            cruiseSetSuccess = false;
        }
        if (cruiseSetSuccess) {
            cruiseText = "\n续航设置成功";
        } else {
            cruiseText = "\n续航设置失败";
        }
        return cruiseText;
    }

    /**
     * 版本号
     */
    public String parseVersion(byte[] uplink_version) {
        String versionText;
        int[] arr = DataUtil.bytesToInts(uplink_version);
        // Bytes 1 and 2 form the PCB version and bytes 3 to 5 the firmware version, so bytes 1, 2,
        // 3, 0, 5 read as PCB 1.2 and firmware 3.0.5.
        pcbVersion[0] = arr[1];
        pcbVersion[1] = arr[2];
        firmwareVersion[0] = arr[3];
        firmwareVersion[1] = arr[4];
        firmwareVersion[2] = arr[5];
        versionText = "\nPCB版本号：" + pcbVersion[0] + "." + pcbVersion[1] + "\n固件版本号：" + firmwareVersion[0] + "." + firmwareVersion[1] + "." + firmwareVersion[2];
        return versionText;
    }

    /**
     * 电子锁
     */
    public String parseElectronicLock(byte[] electronicLock) {
        String electronicLockText;
        // Only 0x01 turns the lock state on.
        if (electronicLock[1] == 0x01) {
            electronicLockOn = true;
        } else {
            electronicLockOn = false;
        }
        if (electronicLockOn) {
            electronicLockText = "\n电子锁开启";
        } else {
            electronicLockText = "\n电子锁关闭";
        }
        return electronicLockText;
    }

    // 计算并设置剩余里程
    public double computeRemainingMileage(long totalCharge, long remainCharge, double mileage) {
        // Uses float division of the two charges. A zero total gives NaN when the remaining charge
        // is also 0; then no branch matches and the current remainingMileage field is returned
        // unchanged. A zero total with any other remaining charge gives Infinity, which takes the
        // first branch.
        float remainChargePercent = (float) remainCharge / totalCharge;
        // At half charge or more, the distance passed in is kept.
        if (remainChargePercent >= 0.5) {
            this.remainingMileage = mileage;
        } else if (remainChargePercent >= 0.25 && remainChargePercent <= 0.5) {
            // Between a quarter and half charge, the passed distance is ignored and the result is
            // 126 times the fraction minus 31.5. For example, 0.25 gives 0 and 0.4 gives about
            // 18.9; 0.5 would give 31.5, but the first branch catches it.
            this.remainingMileage = ((remainChargePercent) * 1.26 * 100) - 31.5;
        } else if (remainChargePercent < 0.25) {
            // Below a quarter charge, no remaining distance is reported.
            this.remainingMileage = 0;
        }
        return this.remainingMileage;
    }
}
