/*
 * Catalog of the commands the library knows, each pairing a fixed English label with a localized
 * string resource. getValue gives the label, which stays the same whatever the device language and
 * names the command in messages. getName gives the resource id, which is resolved through a
 * Context for display. The constants carry no behavior, so adding a command means adding one
 * constant with both parts.
 */
package com.obmeren.obd.obdcommands.enums;

import androidx.annotation.StringRes;

import com.obmeren.obd.obdcommands.R;

/**
 * One constant per command class: a stable value (used as the command's name in messages) and its
 * display name resource.
 */
public enum AvailableCommandNames {

    /**
     * Declaration order fixes ordinal() and the order of values(), so inserting or moving a
     * constant shifts both for any code that indexes by them. Every label is distinct, so a label
     * compared by equality maps back to exactly one constant.
     */
    SPEED("Vehicle Speed", R.string.command_speed),
    CUSTOM_TROUBLE_CODES_MULTI("Other Trouble Codes", R.string.command_custom_trouble_codes_multi),
    DISTANCE_MIL_ON("Distance traveled with MIL on", R.string.command_distance_mil_on),
    DISTANCE_SINCE_CC("Distance since codes cleared", R.string.command_distance_since_cc),
    DTC_MIL_STATUS("MIL status", R.string.command_dtc_mil_status),
    DTC_NUMBER("Diagnostic Trouble Codes count", R.string.command_dtc_number),
    EQUIVALENT_RATIO("Command Equivalence Ratio", R.string.command_equivalent_ratio),
    FREEZE_TROUBLE_CODE("Freeze Frame Trouble Code", R.string.command_freeze_trouble_code),
    MODULE_VOLTAGE("Control Module Power Supply", R.string.command_module_voltage),
    MONITOR_STATUS("Monitor status since DTCs cleared", R.string.command_monitor_status),
    OBD_SET_HEADER("Set Header", R.string.command_obd_set_header),
    PENDING_TROUBLE_CODES("Pending Trouble Codes", R.string.command_pending_trouble_codes),
    PERMANENT_TROUBLE_CODES("Permanent Trouble Codes", R.string.command_permanent_trouble_codes),
    RESET_HEADER("Reset Header", R.string.command_reset_header),
    TROUBLE_CODES("Trouble Codes", R.string.command_trouble_codes),
    WARM_UPS_SINCE_CC("Warm-ups since codes cleared", R.string.command_warm_ups_since_cc),
    VIN("Vehicle Identification Number (VIN)", R.string.command_vin),
    ABSOLUTE_LOAD("Absolute load", R.string.command_absolute_load),
    AUXILIARY_INPUT_STATUS("Auxiliary input status", R.string.command_auxiliary_input_status),
    LOAD("Engine Load", R.string.command_load),
    MASS_AIR_FLOW("Mass Air Flow", R.string.command_mass_air_flow),
    OIL_TEMP("Engine oil temperature", R.string.command_oil_temp),
    RPM("Engine RPM", R.string.command_rpm),
    RUNTIME("Engine Runtime", R.string.command_runtime),
    THROTTLE_POSITION("Throttle Position", R.string.command_throttle_position),
    TIMING_ADVANCE("Timing Advance", R.string.command_timing_advance),
    CATALYST_TEMPERATURE("Catalyst Temperature", R.string.command_catalyst_temperature),
    COMMANDED_AIR_FUEL_RATIO("Commanded Air-Fuel Ratio", R.string.command_commanded_air_fuel_ratio),
    COMMANDED_EGR("Commanded EGR", R.string.command_commanded_egr),
    COMMANDED_EVAPORATIVE_PURGE("Commanded evaporative purge", R.string.command_commanded_evaporative_purge),
    EGR_ERROR("EGR Error", R.string.command_egr_error),
    EVAP_SYSTEM_VAPOR_PRESSURE("Evap. System Vapor Pressure", R.string.command_evap_system_vapor_pressure),
    FIND_FUEL_TYPE("Fuel Type", R.string.command_find_fuel_type),
    FUEL_LEVEL("Fuel Level", R.string.command_fuel_level),
    FUEL_SYSTEM_STATUS("Fuel System Status", R.string.command_fuel_system_status),
    FUEL_TRIM("Fuel Trim", R.string.command_fuel_trim),
    COMMANDED_SECONDARY_AIR_STATUS("Commanded secondary air status", R.string.command_commanded_secondary_air_status),
    /**
     * Each of the three oxygen sensor groups has a combined entry plus one entry per reported
     * quantity, such as voltage or fuel trim. Each entry has its own label and resource.
     */
    OXYGEN_SENSOR_15("Oxygen Sensor", R.string.command_oxygen_sensor_15),
    OXYGEN_SENSOR_15_SHORT_TERM_FUEL_TRIM("Oxygen Sensor Short Term Fuel Trim", R.string.command_oxygen_sensor_15_short_term_fuel_trim),
    OXYGEN_SENSOR_15_VOLTAGE("Oxygen Sensor Voltage", R.string.command_oxygen_sensor_15_voltage),
    OXYGEN_SENSOR_24("Oxygen Sensor (wide range, voltage)", R.string.command_oxygen_sensor_24),
    OXYGEN_SENSOR_24_FUEL_AIR_RATIO("Oxygen Sensor Fuel-Air Equivalence Ratio (voltage)", R.string.command_oxygen_sensor_24_fuel_air_ratio),
    OXYGEN_SENSOR_24_VOLTAGE("Oxygen Sensor Voltage (wide range)", R.string.command_oxygen_sensor_24_voltage),
    OXYGEN_SENSOR_34("Oxygen Sensor (wide range, current)", R.string.command_oxygen_sensor_34),
    OXYGEN_SENSOR_34_CURRENT("Oxygen Sensor Current", R.string.command_oxygen_sensor_34_current),
    OXYGEN_SENSOR_34_FUEL_AIR_RATIO("Oxygen Sensor Fuel-Air Equivalence Ratio (current)", R.string.command_oxygen_sensor_34_fuel_air_ratio),
    OXYGEN_SENSORS_PRESENT_IN_2_BANKS("Oxygen sensors present (2 banks)", R.string.command_oxygen_sensors_present_in_2_banks),
    OXYGEN_SENSORS_PRESENT_IN_4_BANKS("Oxygen sensors present (4 banks)", R.string.command_oxygen_sensors_present_in_4_banks),
    BAROMETRIC_PRESSURE("Barometric Pressure", R.string.command_barometric_pressure),
    FUEL_PRESSURE("Fuel Pressure", R.string.command_fuel_pressure),
    FUEL_RAIL_PRESSURE_22("Fuel Rail Pressure (relative to manifold vacuum)", R.string.command_fuel_rail_pressure_22),
    FUEL_RAIL_PRESSURE("Fuel Rail Pressure", R.string.command_fuel_rail_pressure),
    INTAKE_MANIFOLD_PRESSURE("Intake Manifold Pressure", R.string.command_intake_manifold_pressure),
    AVAILABLE_PIDS("Available PIDs", R.string.command_available_pids),
    DESCRIBE_PROTOCOL("Protocol", R.string.command_describe_protocol),
    DESCRIBE_PROTOCOL_NUMBER("Protocol number", R.string.command_describe_protocol_number),
    HEADERS_ON("Headers on", R.string.command_headers_on),
    OBD_RAW("Raw command", R.string.command_obd_raw),
    OBD_RESET("Reset OBD", R.string.command_obd_reset),
    OBD_VOLTAGE("Adapter Voltage", R.string.command_obd_voltage),
    SELECT_PROTOCOL("Select Protocol", R.string.command_select_protocol),
    RESET_CUSTOM_TROUBLE_CODES("Reset Trouble Codes", R.string.command_reset_custom_trouble_codes),
    RESET_CUSTOM_TROUBLE_CODES_MULTI("Reset Other Trouble Codes", R.string.command_reset_custom_trouble_codes_multi),
    AIR_INTAKE_TEMPERATURE("Air Intake Temperature", R.string.command_air_intake_temperature),
    AMBIENT_AIR_TEMPERATURE("Ambient Air Temperature", R.string.command_ambient_air_temperature),
    ENGINE_COOLANT_TEMPERATURE("Engine Coolant Temperature", R.string.command_engine_coolant_temperature);

    /**
     * English label, the same in every locale and used as the command's name in messages, so
     * editing it changes what those messages show.
     */
    private final String value;
    /**
     * Holds a resource id, not text; the annotation lets lint flag a non-string resource passed
     * here.
     */
    @StringRes
    private final int name;

    /**
     * Enum constructors are implicitly private, so these constants are the only instances. Neither
     * argument is checked, and every constant above passes a literal label and an R.string id.
     */
    AvailableCommandNames(String value, @StringRes int name) {
        this.value = value;
        this.name = name;
    }

    /**
     * No constant has a body, and final keeps any future constant body from replacing the label.
     */
    public final String getValue() {
        return value;
    }

    /**
     * Not the inherited name(): for SPEED, name() gives the identifier SPEED, while getName()
     * gives the int R.string.command_speed for Context.getString.
     */
    @StringRes
    public final int getName() {
        return name;
    }
}
