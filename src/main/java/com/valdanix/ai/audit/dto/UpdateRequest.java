/*
 * Pairs a list of EventDto records with a string set; Lombok generates accessors for both.
 */
package com.valdanix.ai.audit.dto;

import java.util.List;
import java.util.Set;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class UpdateRequest {
    private List<EventDto> list;
    private Set<String> updateFieldSet;
}
