package com.drarotix.fusion.migratecm7tocmx.response;

import lombok.Builder;
import lombok.Data;

import org.springframework.data.util.Pair;

@Data
@Builder
public class ResultDto {

    /**
     * Records sent, records failed.
     */
    private Pair<Integer, Integer> result;
    /**
     * The report body.
     */
    private String data;
}
