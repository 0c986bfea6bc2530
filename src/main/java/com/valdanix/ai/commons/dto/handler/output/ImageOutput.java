/*
 * Base for image step results: inherited image data plus the terminate flag that Output requires.
 */
package com.valdanix.ai.commons.dto.handler.output;

import com.valdanix.ai.commons.dto.handler.param.AbstractImage;
import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class ImageOutput extends AbstractImage implements Output {
    private Boolean terminate;
}
