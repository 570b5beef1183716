// Stand-in for the laser framework's paged query result.
package com.yqbsoft.laser.service.suppercore.transformer;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class SupQueryResult<T> {
    private List<T> list = new ArrayList<>();
    private long total;
}
