/*
 * Carries the no-backup directory and repository to ManagedPairingMigrationCore.migrate as one
 * argument.
 */
package com.example.vpnpreview;

// Directory and repository the migration works on.
class ManagedMigrationInputs {
  final java.io.File dir;
  final ManagedNodeRepository repo;

  ManagedMigrationInputs(java.io.File dir, ManagedNodeRepository repo) {
    this.dir = dir;
    this.repo = repo;
  }
}
