package unnamed;

/**
 * A device's worker, and whether the device is open.
 */
public final class DeviceController {

    public Payload.Worker worker;

    public boolean open;
}
