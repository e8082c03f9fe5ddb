/*
 * One wait for a DNS answer on the UDP leg: the socket the query went out on and the packet the
 * answer is received into.
 */
package com.example.vpnpreview;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

final class ReceiveRequest {
    final DatagramSocket socket;
    final DatagramPacket packet;

    ReceiveRequest(DatagramSocket socket, DatagramPacket packet) {
        this.socket = socket;
        this.packet = packet;
    }
}
