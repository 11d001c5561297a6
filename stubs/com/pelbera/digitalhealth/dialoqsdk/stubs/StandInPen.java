/*
 * STAND-IN, not the real device: a Bluetooth LE insulin pen and the phone's radio, played on
 * Robolectric's Bluetooth shadows so that the SDK's own scan, register and synchronize code runs
 * against something that answers as a pen does. It advertises, serves the device information and
 * dose log services over GATT, plays the dose log token protocol and sends its dose records as an
 * AES-CTR encrypted file. It is compiled with the test code and ships in no build of the library.
 */
package com.pelbera.digitalhealth.dialoqsdk.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Half;

import com.pelbera.digitalhealth.dialoqsdk.ByteArray;
import com.pelbera.digitalhealth.dialoqsdk.data.bleservice.DialoqService.Characteristic;
import com.pelbera.digitalhealth.dialoqsdk.data.bleservice.DialoqService.Service;
import com.pelbera.digitalhealth.dialoqsdk.data.DialoqScannerBle;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class StandInPen {

    private static final UUID CCC_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final int CHUNK_SIZE = 160;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One dose record: seconds since injection, amount in units, drug type code, status flag bits. */
    public static final class Record {
        final int seconds;
        final float amount;
        final int drugType;
        final int statusFlags;

        public Record(int seconds, float amount, int drugType, int statusFlags) {
            this.seconds = seconds;
            this.amount = amount;
            this.drugType = drugType;
            this.statusFlags = statusFlags;
        }
    }

    private final Context context;
    private final BluetoothDevice device;
    private final byte[] key;
    private final List<Record> records;
    public final String name;
    /** Bitmap of the system flags characteristic: 0x8 user mode, 0x1 warning, 0x2 end of life, 0x4 error. */
    public int systemFlags = 0x8;
    /** A wrong CRC after the bitmap, as a damaged pen would send. */
    public boolean corruptSystemFlagsCrc = false;
    /** When false the pen is out of reach: a connection is never answered. */
    public boolean inRange = true;
    /** How the pen takes writes: PROPERTY_WRITE answers each one, PROPERTY_WRITE_NO_RESPONSE refuses a write request. */
    public int writeProperty = BluetoothGattCharacteristic.PROPERTY_WRITE;
    /** When true the pen goes out of reach once a token is asked for, before it answers. */
    public boolean leavesBeforeTheToken = false;

    private int appId;
    private int randomToken;
    private List<ByteArray> chunks = new ArrayList<>();

    public StandInPen(Context context, String id, String address, byte[] key, List<Record> records) {
        this.context = context.getApplicationContext();
        this.name = "Dialoq " + id;
        this.key = key.clone();
        this.records = new ArrayList<>(records);
        this.device = adapter(context).getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
    }

    /** Reads dose records from CSV: one a line, lines starting with # and blank lines skipped. */
    public static List<Record> readCsv(Path file) throws IOException {
        List<Record> records = new ArrayList<>();
        for (String line : Files.readAllLines(file)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] cells = line.split(",");
            records.add(new Record(Integer.parseInt(cells[0].trim()), Float.parseFloat(cells[1].trim()),
                    Integer.parseInt(cells[2].trim()), Integer.decode(cells[3].trim())));
        }
        return records;
    }

    /** The phone turns Bluetooth LE on and tells the apps, as it does when the user switches it on. */
    public static void turnBluetoothOn(Context context) {
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter(context)).setEnabled(true);
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
    }

    /** Lets the phone's time pass, a few milliseconds a step, until the condition holds. */
    public static void runUntil(BooleanSupplier condition, Duration timeout) {
        long steps = timeout.toMillis() / 5;
        for (long step = 0; !condition.getAsBoolean(); step++) {
            if (step > steps) {
                throw new AssertionError("Condition not reached within " + timeout);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5));
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError(e);
            }
        }
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    /** Sends one advertisement: to the running scans with callbacks, and to the matching scans with PendingIntents. */
    public void advertise() {
        // Every result carries a fixed RSSI of -60, whereas on a phone the scan reports the signal
        // strength it measured.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -60,
                System.nanoTime());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter(context).getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            if (!scan.scanFilters().isEmpty() && scan.scanFilters().stream().noneMatch(f -> f.matches(result))) {
                continue;
            }
            if (scan.scanCallback() != null) {
                // The callback runs at once on the calling thread; Android instead delivers scan
                // results asynchronously, through the scanner's handler.
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            } else {
                try {
                    scan.pendingIntent().send(context, 0, new Intent()
                            .putExtra(BluetoothLeScanner.EXTRA_CALLBACK_TYPE, ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                            .putParcelableArrayListExtra(BluetoothLeScanner.EXTRA_LIST_SCAN_RESULT,
                                    new ArrayList<>(Arrays.asList(result))));
                } catch (android.app.PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    private byte[] advertisement() {
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer ad = ByteBuffer.allocate(3 + 18 + 6 + 2 + nameBytes.length).order(ByteOrder.LITTLE_ENDIAN);
        ad.put(new byte[]{2, 0x01, 0x06});
        UUID service = Service.DOSE_LOG_SERVICE.getId();
        ad.put((byte) 17).put((byte) 0x07)
                .putLong(service.getLeastSignificantBits()).putLong(service.getMostSignificantBits());
        ad.put((byte) 5).put((byte) 0xFF).putShort((short) DialoqScannerBle.NOVO_COMPANY_ID).putShort((short) records.size());
        ad.put((byte) (nameBytes.length + 1)).put((byte) 0x09).put(nameBytes);
        return ad.array();
    }

    private void onConnectGatt(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        shadowGatt.addDiscoverableService(deviceInformationService());
        BluetoothGattService doseLog = new BluetoothGattService(Service.DOSE_LOG_SERVICE.getId(),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        addCharacteristic(doseLog, Characteristic.LAST_SEQUENCE_NUMBER, BluetoothGattCharacteristic.PROPERTY_READ)
                .setValue(records.size(), BluetoothGattCharacteristic.FORMAT_UINT16, 0);
        int writeNotify = writeProperty | BluetoothGattCharacteristic.PROPERTY_NOTIFY;
        addCharacteristic(doseLog, Characteristic.REQUEST_TOKEN, writeNotify);
        addCharacteristic(doseLog, Characteristic.FIRST_SEQUENCE_NUMBER, writeProperty);
        addCharacteristic(doseLog, Characteristic.NUMBER_OF_FILE_CHUNKS, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        addCharacteristic(doseLog, Characteristic.FILE_CHUNK_ID, writeNotify);
        addCharacteristic(doseLog, Characteristic.FILE_CHUNK, BluetoothGattCharacteristic.PROPERTY_READ);
        addCharacteristic(doseLog, Characteristic.RELEASE_TOKEN, writeProperty);
        shadowGatt.addDiscoverableService(doseLog);
        for (BluetoothGattCharacteristic characteristic : doseLog.getCharacteristics()) {
            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                shadowGatt.allowCharacteristicNotification(characteristic);
            }
        }
        shadowGatt.setGattCallback(new PenSide(shadowGatt.getGattCallback()));
        if (inRange) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> shadowGatt.notifyConnection(device.getAddress()), 50);
        }
    }

    private BluetoothGattService deviceInformationService() {
        BluetoothGattService service = new BluetoothGattService(Service.DEVICE_INFORMATION_SERVICE.getId(),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        addCharacteristic(service, Characteristic.MODEL_NAME, read).setValue("Stand-in pen");
        addCharacteristic(service, Characteristic.SERIAL_NUMBER, read).setValue(name.substring("Dialoq ".length()));
        addCharacteristic(service, Characteristic.HARDWARE_REVISION, read).setValue("1.0.0");
        addCharacteristic(service, Characteristic.FIRMWARE_REVISION, read).setValue("18.0.0");
        addCharacteristic(service, Characteristic.BLE_SOFTWARE_VERSION, read).setValue("18.0.0");
        addCharacteristic(service, Characteristic.BLE_PROTOCOL_REVISION, read).setValue("1.0.0");
        addCharacteristic(service, Characteristic.SYSTEM_ID, read).setValue("0000000000000000");
        addCharacteristic(service, Characteristic.DRUG_TYPE, read)
                .setValue(4, BluetoothGattCharacteristic.FORMAT_UINT8, 0);
        ByteArray bitmap = ByteArray.uInt16LittleEndian(systemFlags);
        int crc = bitmap.crc16CCITT() ^ (corruptSystemFlagsCrc ? 0xFFFF : 0);
        addCharacteristic(service, Characteristic.SYSTEM_FLAGS, read)
                .setValue(bitmap.concat(ByteArray.uInt16LittleEndian(crc)).getBytes());
        return service;
    }

    private static BluetoothGattCharacteristic addCharacteristic(BluetoothGattService service,
                                                                 Characteristic id, int properties) {
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(id.uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
            characteristic.addDescriptor(new BluetoothGattDescriptor(CCC_DESCRIPTOR,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        service.addCharacteristic(characteristic);
        return characteristic;
    }

    /** The dose log file from the first id to the last: records, padding, CRC block, encrypted behind a random IV. */
    public static ByteArray encryptedDoseLogFile(byte[] key, List<Record> records, int firstId) {
        ByteBuffer plain = ByteBuffer.allocate(((records.size() - firstId + 1) * 11 + 15) / 16 * 16 + 16)
                .order(ByteOrder.LITTLE_ENDIAN);
        for (int id = firstId; id <= records.size(); id++) {
            Record record = records.get(id - 1);
            plain.putShort((short) id).putInt(record.seconds).putShort(Half.toHalf(record.amount))
                    .put((byte) record.drugType).putShort((short) record.statusFlags);
        }
        int crcPosition = plain.capacity() - 16;
        int crc = ByteArray.of(Arrays.copyOf(plain.array(), crcPosition)).crc32mpeg2();
        plain.order(ByteOrder.BIG_ENDIAN).putInt(crcPosition, crc);
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        iv[8] &= 0x3F;
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return ByteArray.of(iv).concat(ByteArray.of(cipher.doFinal(plain.array())));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Forwards every GATT event to the SDK's callback and answers writes as the pen's firmware does. */
    private final class PenSide extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        PenSide(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (characteristic.getWriteType() == BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) == 0) {
                app.onCharacteristicWrite(gatt, characteristic, BluetoothGatt.GATT_WRITE_NOT_PERMITTED);
                return;
            }
            app.onCharacteristicWrite(gatt, characteristic, status);
            ByteArray value = ByteArray.of(characteristic.getValue());
            BluetoothGattService doseLog = characteristic.getService();
            switch (Characteristic.getByUUID(characteristic.getUuid())) {
                case REQUEST_TOKEN:
                    if (leavesBeforeTheToken) {
                        new Handler(Looper.getMainLooper()).post(() -> app.onConnectionStateChange(gatt,
                                BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
                        break;
                    }
                    appId = value.asLittleEndian();
                    randomToken = 1 + RANDOM.nextInt(0xFFFF);
                    notifyValue(gatt, characteristic, ByteArray.uInt16LittleEndian(randomToken));
                    break;
                case FIRST_SEQUENCE_NUMBER:
                    if (value.copyOfRange(0, 2).asLittleEndian() == ((randomToken ^ appId) & 0xFFFF)) {
                        chunks = new ArrayList<>();
                        ByteArray file = encryptedDoseLogFile(key, records, value.copyOfRange(2, 4).asLittleEndian());
                        for (int from = 0; from < file.getLength(); from += CHUNK_SIZE) {
                            chunks.add(file.copyOfRange(from, Math.min(from + CHUNK_SIZE, file.getLength())));
                        }
                        notifyValue(gatt, doseLog.getCharacteristic(Characteristic.NUMBER_OF_FILE_CHUNKS.uuid),
                                ByteArray.uInt16LittleEndian(chunks.size()));
                    }
                    break;
                case FILE_CHUNK_ID:
                    int chunkId = value.copyOfRange(2, 4).asLittleEndian();
                    doseLog.getCharacteristic(Characteristic.FILE_CHUNK.uuid).setValue(chunks.get(chunkId - 1).getBytes());
                    notifyValue(gatt, characteristic, ByteArray.uInt16LittleEndian(chunkId));
                    break;
                case RELEASE_TOKEN:
                    randomToken = 0;
                    chunks = new ArrayList<>();
                    break;
                default:
                    break;
            }
        }

        private void notifyValue(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, ByteArray value) {
            characteristic.setValue(value.getBytes());
            // The notification reaches the SDK inside the same call as the write it answers; on
            // Android a notification arrives as its own later callback.
            app.onCharacteristicChanged(gatt, characteristic);
        }
    }

    private static BluetoothAdapter adapter(Context context) {
        return ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }
}
