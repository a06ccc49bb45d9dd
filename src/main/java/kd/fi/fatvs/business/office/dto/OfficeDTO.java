/*
 * One office as the embedded home page shows it: its name, its active employees, and its call
 * count and saved money within the queried period. Ids go to the page as strings, because its
 * JavaScript numbers keep only 53 bits.
 */
package kd.fi.fatvs.business.office.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class OfficeDTO {
    private Long id;
    private String name;
    private final List<EmployeeDTO> employees = new ArrayList<>();
    private BigDecimal callCount = BigDecimal.ZERO;
    private BigDecimal saveMoney = BigDecimal.ZERO;

    public OfficeDTO(Long id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return String.valueOf(id);
    }

    public String getName() {
        return name;
    }

    public List<EmployeeDTO> getEmployees() {
        return employees;
    }

    public BigDecimal getCallCount() {
        return callCount;
    }

    public void setCallCount(BigDecimal callCount) {
        this.callCount = callCount;
    }

    public BigDecimal getSaveMoney() {
        return saveMoney;
    }

    public void setSaveMoney(BigDecimal saveMoney) {
        this.saveMoney = saveMoney;
    }

    /** An active employee of the office. */
    public static class EmployeeDTO {
        private final Long id;
        private final String name;
        private final String image;

        public EmployeeDTO(Long id, String name, String image) {
            this.id = id;
            this.name = name;
            this.image = image;
        }

        public String getId() {
            return String.valueOf(id);
        }

        public String getName() {
            return name;
        }

        public String getImage() {
            return image;
        }
    }
}
