/*
 * Plain data with public fields only; nothing here checks or derives them.
 */
package com.dormerix.timing_core.dto;

/**
 * A driver.
 */
public class Competitor
{
    public ID id;
    public String name;
    public String birth_date;
    public String email;
    public String displayed_country;
    public boolean is_claimed;
}
