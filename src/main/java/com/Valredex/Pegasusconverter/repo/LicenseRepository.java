package com.Valredex.Pegasusconverter.repo;

import com.Valredex.Pegasusconverter.modal.LicenseEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * Spring Data JPA repository for {@link LicenseEntity}.
 */
@Repository
public interface LicenseRepository extends JpaRepository<LicenseEntity, Long> {
}
