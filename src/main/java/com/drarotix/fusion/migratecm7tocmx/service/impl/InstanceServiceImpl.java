/*
 * Lists every stored instance by loading all rows from InstanceRepository and mapping each through
 * InstanceMapper into an InstanceResponse, giving an unmodifiable list that is empty when there
 * are no rows.
 */
package com.drarotix.fusion.migratecm7tocmx.service.impl;

import com.drarotix.fusion.migratecm7tocmx.mapper.InstanceMapper;
import com.drarotix.fusion.migratecm7tocmx.repository.InstanceRepository;
import com.drarotix.fusion.migratecm7tocmx.response.InstanceResponse;
import com.drarotix.fusion.migratecm7tocmx.service.InstanceService;

import java.util.List;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class InstanceServiceImpl implements InstanceService {

    private final InstanceRepository instanceRepository;

    @Override
    public List<InstanceResponse> getAllInstances() {
        return instanceRepository.findAll().stream().map(InstanceMapper::mapperToInstanceResponse).toList();
    }
}
