/*
 * A JPA entity holding one licence record: order id, activation key, licence type, active flag,
 * device id, activation time and a permission count, each read and written through a plain getter
 * and setter pair.
 */
package com.Valredex.Pegasusconverter.modal;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import java.time.LocalDateTime;

/**
 * The licence record that LicenseService stores through LicenseRepository.
 */
@Entity
public class LicenseEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String orderId;
    private String activationKey;
    /**
     * A new entity starts with licenseType and totalPermission at 0, active false and every object
     * field null until a setter runs.
     */
    private int licenseType;
    private boolean active;
    private String deviceId;
    private LocalDateTime activatedAt;
    private int totalPermission;

    public Long getId() { return id; }

    public String getOrderId() { return orderId; }
    public void setOrderId(String orderId) { this.orderId = orderId; }

    public String getActivationKey() { return activationKey; }
    public void setActivationKey(String activationKey) { this.activationKey = activationKey; }

    public int getLicenseType() { return licenseType; }
    public void setLicenseType(int licenseType) { this.licenseType = licenseType; }

    public boolean isActive() { return active; }
    public void setActive(boolean active) { this.active = active; }

    public String getDeviceId() { return deviceId; }
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }

    public LocalDateTime getActivatedAt() { return activatedAt; }
    public void setActivatedAt(LocalDateTime activatedAt) { this.activatedAt = activatedAt; }

    public int getTotalPermission() { return totalPermission; }
    public void setTotalPermission(int totalPermission) { this.totalPermission = totalPermission; }
}
