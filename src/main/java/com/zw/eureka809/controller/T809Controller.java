/*
 * Exposes four POST endpoints under /t809/{plateId}, each passing the platform id from the path
 * straight to one T809Manager call. The calls return no body, so callers learn of success only
 * from the HTTP status; any exception the manager throws becomes the request's error response.
 */
package com.zw.eureka809.controller;

import com.zw.eureka809.manager.T809Manager;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Starts and stops a platform's forwarding service and its main link.
 */
@RestController
@RequestMapping("/t809/{plateId}")
public class T809Controller {

    @Autowired
    private T809Manager t809Manager;

    /**
     * Starts or stops the platform's forwarding service; the main link has its own pair of
     * endpoints below.
     */
    @PostMapping("/server/start")
    public void startServer(@PathVariable String plateId) {
        t809Manager.startT809Server(plateId);
    }

    @PostMapping("/server/close")
    public void closeServer(@PathVariable String plateId) {
        t809Manager.closeT809Server(plateId);
    }

    /**
     * Main link control is kept apart from the server endpoints, so a link can be restarted
     * without touching the service.
     */
    @PostMapping("/main/start")
    public void startMain(@PathVariable String plateId) {
        t809Manager.startT809Main(plateId);
    }

    @PostMapping("/main/stop")
    public void stopMain(@PathVariable String plateId) {
        t809Manager.stopT809Main(plateId);
    }
}
