/*
 * Paging query for demos: the inherited page fields plus an optional name to filter by.
 */
package sog.example.data.dto.req;

import lombok.Data;
import lombok.EqualsAndHashCode;

import sog.base.service.data.dto.PageQueryReq;

@Data
@EqualsAndHashCode(callSuper = true)
public class DemoPageReq extends PageQueryReq {
    private String name;
}
