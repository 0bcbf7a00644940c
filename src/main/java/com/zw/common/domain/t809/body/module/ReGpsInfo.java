/*
 * A list of positions, which ReUpGpsInfo carries as one batch for a vehicle.
 */
package com.zw.common.domain.t809.body.module;

import java.util.List;
import lombok.Data;

@Data
public class ReGpsInfo {
    private List<VehicleGps> gpsList;
}
